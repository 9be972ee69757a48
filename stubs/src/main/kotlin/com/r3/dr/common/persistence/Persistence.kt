// Replacement for the sibling library's persistence helpers: flushing a flow's work, and lookups in the node's tables.
package com.r3.dr.common.persistence

import co.paralleluniverse.fibers.Suspendable
import net.corda.core.crypto.SecureHash
import net.corda.core.flows.FlowLogic
import net.corda.core.node.ServiceHub
import net.corda.node.internal.DBNetworkParametersStorage.PersistentNetworkParameters
import net.corda.node.services.persistence.DBTransactionStorage.DBTransaction
import net.corda.node.services.persistence.NodeAttachmentService.DBAttachment
import java.time.Duration

/**
 * Makes the work written so far durable.
 */
interface ContentFlusher {
    @Suspendable
    fun flush()
}

/**
 * Commits the current flow's database work so far, by a flow sleep of no length.
 */
class FlowSleepFlusher : ContentFlusher {
    @Suspendable
    override fun flush() = FlowLogic.sleep(Duration.ZERO)
}

/**
 * Tells whether the node's own tables hold a transaction, an attachment or network parameters.
 */
class NodeDatabaseRepository(private val serviceHub: ServiceHub) {
    fun hasTransaction(id: SecureHash) = has(DBTransaction::class.java, id)

    fun hasAttachment(id: SecureHash) = has(DBAttachment::class.java, id)

    fun hasNetworkParameter(id: SecureHash) = has(PersistentNetworkParameters::class.java, id)

    private fun has(entity: Class<*>, id: SecureHash) = serviceHub.withEntityManager { find(entity, id.toString()) != null }
}
