// Stand-in for the node API's services: storage of transactions, attachments and parameters, identities, the network map.
package net.corda.core.node.services

import net.corda.core.crypto.SecureHash
import net.corda.core.identity.Party
import net.corda.core.node.NetworkParameters
import net.corda.core.node.NodeInfo
import net.corda.core.transactions.SignedTransaction
import java.io.InputStream

/** Marks a CorDapp service: the node creates one instance, with its AppServiceHub, when it starts. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class CordaService

interface TransactionStorage {
    fun getTransaction(id: SecureHash): SignedTransaction?
}

/** Stored attachment bytes. */
fun interface Attachment {
    fun open(): InputStream
}

interface AttachmentStorage {
    fun hasAttachment(attachmentId: SecureHash): Boolean

    fun openAttachment(id: SecureHash): Attachment?

    /** Stores the bytes of [jar] and returns their SHA-256 hash, the attachment's id. */
    fun importAttachment(jar: InputStream, uploader: String, filename: String?): SecureHash
}

interface NetworkParametersService {
    fun lookup(hash: SecureHash): NetworkParameters?
}

interface IdentityService {
    /** The parties whose name is, or with [exactMatch] false contains ignoring case, [query]. */
    fun partiesFromName(query: String, exactMatch: Boolean): Set<Party>
}

interface NetworkMapCache {
    val allNodes: List<NodeInfo>
}
