// Stand-in for the node's transaction and attachment storage, kept in the node's database (tables node_transactions
// and node_attachments).
package net.corda.node.services.persistence

import net.corda.core.crypto.SecureHash
import net.corda.core.node.ServiceHub
import net.corda.core.node.services.Attachment
import net.corda.core.node.services.AttachmentStorage
import net.corda.core.node.services.TransactionStorage
import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize
import net.corda.core.transactions.SignedTransaction
import java.io.InputStream
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.Lob
import javax.persistence.Table

/**
 * The transactions a node holds, by id.
 */
class DBTransactionStorage(private val services: ServiceHub) : TransactionStorage {
    @Entity
    @Table(name = "node_transactions")
    class DBTransaction(
            @Id
            @Column(name = "tx_id", length = 64, nullable = false)
            val txId: String,

            @Lob
            @Column(name = "transaction_value", nullable = false)
            val transaction: ByteArray
    )

    override fun getTransaction(id: SecureHash): SignedTransaction? =
            services.withEntityManager { find(DBTransaction::class.java, id.toString()) }?.transaction?.deserialize()

    /** Stores [stx] unless it is stored already. */
    fun addTransaction(stx: SignedTransaction) = services.withEntityManager {
        // Returns nothing in this stub, whereas the node's addTransaction returns whether the
        // transaction was newly stored.
        if (find(DBTransaction::class.java, stx.id.toString()) == null) persist(DBTransaction(stx.id.toString(), stx.serialize().bytes))
    }
}

/**
 * The attachments a node holds, by the SHA-256 hash of their bytes.
 */
class NodeAttachmentService(private val services: ServiceHub) : AttachmentStorage {
    @Entity
    @Table(name = "node_attachments")
    class DBAttachment(
            @Id
            @Column(name = "att_id", length = 64, nullable = false)
            val attId: String,

            @Lob
            @Column(name = "content", nullable = false)
            val content: ByteArray,

            @Column(name = "uploader")
            val uploader: String?,

            @Column(name = "filename")
            val filename: String?
    )

    override fun hasAttachment(attachmentId: SecureHash) = openAttachment(attachmentId) != null

    override fun openAttachment(id: SecureHash): Attachment? =
            services.withEntityManager { find(DBAttachment::class.java, id.toString()) }?.let { Attachment { it.content.inputStream() } }

    /**
     * Importing stored bytes again returns their id in this stub, whereas the node throws
     * DuplicateAttachmentException; nor are the bytes checked to be a valid JAR.
     */
    override fun importAttachment(jar: InputStream, uploader: String, filename: String?): SecureHash {
        val content = jar.readBytes()
        val id = SecureHash.sha256(content)
        services.withEntityManager {
            if (find(DBAttachment::class.java, id.toString()) == null) persist(DBAttachment(id.toString(), content, uploader, filename))
        }
        return id
    }
}
