// Stand-in for the node API's service hub: what a flow or CorDapp service reaches of its node.
package net.corda.core.node

import net.corda.core.cordapp.CordappContext
import net.corda.core.identity.Party
import net.corda.core.node.services.AttachmentStorage
import net.corda.core.node.services.IdentityService
import net.corda.core.node.services.NetworkMapCache
import net.corda.core.node.services.NetworkParametersService
import net.corda.core.node.services.TransactionStorage
import net.corda.core.serialization.CordaSerializable
import net.corda.core.transactions.SignedTransaction
import java.sql.Connection
import javax.persistence.EntityManager

/**
 * A node's services.
 */
interface ServiceHub {
    val validatedTransactions: TransactionStorage

    val attachments: AttachmentStorage

    val networkParametersService: NetworkParametersService

    val identityService: IdentityService

    val networkMapCache: NetworkMapCache

    val myInfo: NodeInfo

    /** The CorDapp's info, and its config as the node's config file holds it now. */
    val appContext: CordappContext

    /** The node's instance of the CorDapp service [type]. */
    fun <T : Any> cordaService(type: Class<T>): T

    fun recordTransactions(notifyVault: Boolean, vararg txs: SignedTransaction)

    /**
     * Runs [block] with a fresh EntityManager over the current database transaction, flushed at the block's end.
     * Outside a flow the block runs in a transaction of its own.
     */
    fun <T> withEntityManager(block: EntityManager.() -> T): T

    /** The connection of the current database transaction. */
    fun jdbcSession(): Connection
}

/**
 * The service hub that a CorDapp service is created with.
 */
interface AppServiceHub : ServiceHub

/**
 * A node's identities and platform version.
 */
data class NodeInfo(val legalIdentities: List<Party>, val platformVersion: Int)

/**
 * The parameters that every node of a network shares.
 */
@CordaSerializable
data class NetworkParameters(val minimumPlatformVersion: Int, val epoch: Int)

/**
 * Which states of a recorded transaction reach the vault.
 */
enum class StatesToRecord { NONE, ALL_VISIBLE, ONLY_RELEVANT }
