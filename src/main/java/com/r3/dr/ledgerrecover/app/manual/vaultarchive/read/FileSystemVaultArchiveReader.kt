/*
 * Serves a vault archive from a directory tree, with one folder per artifact kind and one file per
 * artifact named by its hash's string form. Existence checks and reads build the same path, so a
 * has-check and the matching read agree. Transactions and network parameters are decoded on read,
 * and attachments come back as raw bytes.
 */
package com.r3.dr.ledgerrecover.app.manual.vaultarchive.read

import com.r3.dr.ledgerrecover.app.manual.vaultarchive.ImportExportConstants
import com.r3.dr.ledgerrecover.app.manual.vaultarchive.VaultArchiveReader
import net.corda.core.crypto.SecureHash
import net.corda.core.internal.SignedDataWithCert
import net.corda.core.node.NetworkParameters
import net.corda.core.serialization.SerializationDefaults
import net.corda.core.serialization.deserialize
import net.corda.core.transactions.SignedTransaction
import org.apache.commons.io.FileUtils
import org.apache.commons.io.filefilter.TrueFileFilter
import java.io.File
import java.io.FileInputStream

/**
 *  [VaultArchiveReader] which reads data from the root path, which should contain following directories:
 *  * transactions
 *  * attachments
 *  * network-parameters
 */
class FileSystemVaultArchiveReader(root: File) : VaultArchiveReader {
    /**
     * Only the root is checked. If a kind's folder is missing, its has-checks return false and its
     * reads return null.
     */
    init {
        require(root.exists()) { "Path $root does not exist" }
    }

    private val transactionPath = File(root, ImportExportConstants.TRANSACTIONS_FOLDER_NAME)
    private val attachmentsPath = File(root, ImportExportConstants.ATTACHMENTS_FOLDER_NAME)
    private val networkParametersPath = File(root, ImportExportConstants.NETWORK_PARAMETERS_FOLDER_NAME)

    /**
     * Reads the whole file into memory. A missing file gives null, which the callers' safe calls
     * pass through without decoding.
     */
    private fun readArtifact(path: File, id: SecureHash) = File(path, id.toString()).let {
        when {
            it.exists() -> FileInputStream(it).use { stream -> stream.readBytes() }
            else -> null
        }
    }

    override fun hasTransaction(id: SecureHash): Boolean = File(transactionPath, id.toString()).exists()

    override fun hasAttachment(id: SecureHash): Boolean = File(attachmentsPath, id.toString()).exists()

    override fun hasNetworkParameters(id: SecureHash): Boolean = File(networkParametersPath, id.toString()).exists()

    /**
     * Decodes with the storage serialization context. The decoded transaction's id is not compared
     * with the requested id here.
     */
    override fun readTransaction(id: SecureHash): SignedTransaction? = readArtifact(transactionPath, id)?.deserialize(context = SerializationDefaults.STORAGE_CONTEXT)

    override fun readAttachment(id: SecureHash): ByteArray? = readArtifact(attachmentsPath, id)

    override fun readNetworkParameters(id: SecureHash): SignedDataWithCert<NetworkParameters>? = readArtifact(networkParametersPath, id)?.deserialize(context = SerializationDefaults.STORAGE_CONTEXT)

    /**
     * Ids come from file names, not contents. Both filters accept everything, so files in nested
     * subfolders are listed too.
     */
    override fun getAllTransactionIds(): Set<SecureHash> {
        return FileUtils.listFiles(
                transactionPath,
                TrueFileFilter.INSTANCE,
                TrueFileFilter.INSTANCE
        ).map {
            SecureHash.parse(it.name)
        }.toSet()
    }
}
