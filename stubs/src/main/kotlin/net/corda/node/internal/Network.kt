// Stand-in for a network of nodes: in-process nodes that share one set of network parameters and pass flow messages,
// with the ledger set-up that tests and the example need.
package net.corda.node.internal

import net.corda.core.contracts.ContractState
import net.corda.core.contracts.StateRef
import net.corda.core.crypto.SecureHash
import net.corda.core.identity.CordaX500Name
import net.corda.core.identity.Party
import net.corda.core.internal.SignedDataWithCert
import net.corda.core.node.NetworkParameters
import net.corda.core.serialization.serialize
import net.corda.core.transactions.SignedTransaction
import net.corda.core.transactions.TransactionSignature
import net.corda.core.transactions.WireTransaction
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Nodes named after [organisations], each with its files under [baseDirectory] and its database at the JDBC URL that
 * [jdbcUrls] gives for it, else in an H2 database in memory.
 */
class Network(organisations: List<String>, baseDirectory: Path, jdbcUrls: Map<String, String> = emptyMap()) : AutoCloseable {
    /** The network parameters, signed by the network's operator. */
    val networkParameters: SignedDataWithCert<NetworkParameters> = NetworkParameters(PLATFORM_VERSION, 1).serialize().let { raw ->
        SignedDataWithCert(raw, Signature.getInstance(TransactionSignature.SIGNATURE_ALGORITHM).run {
            initSign(KeyPairGenerator.getInstance("EC").generateKeyPair().private)
            update(raw.bytes)
            sign()
        })
    }

    val nodes: List<Node> = organisations.map {
        Node(this, CordaX500Name(it, "London", "GB"), baseDirectory.resolve(it), jdbcUrls[it] ?: "jdbc:h2:mem:$it-${UUID.randomUUID()};DB_CLOSE_DELAY=-1")
    }

    private val sharedOutputs = ConcurrentHashMap<Set<Party>, StateRef>()

    /** The node of [organisation]. */
    fun node(organisation: String) = nodes.single { it.party.name.organisation == organisation }

    internal fun nodeOf(party: Party) = nodes.single { it.party == party }

    /** Runs [action] now if [to] is running, else when it starts, in the order sent. */
    internal fun deliver(to: Node, action: () -> Unit) = synchronized(this) {
        if (to.running) action() else to.pending += action
    }

    /**
     * Records a transaction among [participants], as a finality flow would: its output names them, it spends their
     * previous shared output when there is one, and it carries [attachment] when given. It is signed by each and stored
     * at each, after it verifies at each.
     */
    fun recordTransaction(participants: List<Node>, attachment: ByteArray? = null): SignedTransaction {
        val parties = participants.map { it.party }
        val attachmentIds = participants.mapNotNull { node ->
            attachment?.let { node.transaction { node.services.attachments.importAttachment(it.inputStream(), "network", null) } }
        }.distinct()
        val tx = WireTransaction(listOfNotNull(sharedOutputs[parties.toSet()]), listOf(ContractState(parties)), attachmentIds,
                networkParameters.id, SecureHash.sha256(UUID.randomUUID().toString().toByteArray()))
        val stx = SignedTransaction(tx, participants.map { it.sign(tx.id) })
        participants.forEach { node -> node.transaction { stx.verify(node.services, true) } }
        participants.forEach { node -> node.transaction { node.services.recordTransactions(true, stx) } }
        sharedOutputs[parties.toSet()] = StateRef(stx.id, 0)
        return stx
    }

    override fun close() = nodes.forEach { it.close() }
}
