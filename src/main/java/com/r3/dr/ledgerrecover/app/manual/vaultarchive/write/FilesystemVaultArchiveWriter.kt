/*
 * Writes an archive as a directory tree in which each transaction, attachment and network
 * parameters blob goes into its own subfolder, in a file named by its hash. The constructor
 * demands an empty, writable destination and creates the three subfolders. After that, the write
 * methods may be called in any order, and each one bumps a per-kind counter once its file is
 * written. close writes a descriptor file holding those counts and platform info, then refuses
 * further writes. onFailure removes the subfolders and the descriptor that this writer creates.
 */
package com.r3.dr.ledgerrecover.app.manual.vaultarchive.write

import com.r3.dr.ledgerrecover.app.manual.vaultarchive.ImportExportConstants
import com.r3.dr.ledgerrecover.app.manual.vaultarchive.ManualRecoveryDescriptor
import com.r3.dr.ledgerrecover.app.manual.vaultarchive.PlatformInfoProvider
import com.r3.dr.ledgerrecover.app.manual.vaultarchive.VaultArchiveWriter

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger

import net.corda.core.crypto.SecureHash
import net.corda.core.serialization.SerializationDefaults
import net.corda.core.serialization.serialize

import org.apache.commons.io.FileUtils

class FilesystemVaultArchiveWriter(private val recoveryRequestId: String, private val path: File, private val infoProvider: PlatformInfoProvider) : VaultArchiveWriter {
    /**
     * Set only after close has written the descriptor, so a failed descriptor write leaves it
     * false.
     */
    private var closed: Boolean = false

    /**
     * Counters of files written so far, read once by close into the descriptor.
     */
    private val transactionsCount = AtomicInteger(0)
    private val attachmentsCount = AtomicInteger(0)
    private val networkParametersCount = AtomicInteger(0)

    private val transactionsFolder = File(path, ImportExportConstants.TRANSACTIONS_FOLDER_NAME)
    private val attachmentsFolder = File(path, ImportExportConstants.ATTACHMENTS_FOLDER_NAME)
    private val networkParametersFolder = File(path, ImportExportConstants.NETWORK_PARAMETERS_FOLDER_NAME)

    init {
        if (!path.exists()) {
            if (!path.mkdirs())
                throw FilesystemVaultArchiveWriterException("A directory cannot be created at ${path.absolutePath}")
        }

        if (!path.canWrite()) {
            throw FilesystemVaultArchiveWriterException("The destination path ${path.absolutePath} is not writeable")
        }


        val files = path.listFiles()

        // Any existing entry, file or folder, aborts construction, so the subfolders below start
        // out empty.
        if (files.any()) {
            throw FilesystemVaultArchiveWriterException("The destination path ${path.absolutePath} must be empty")
        }

        // mkdirs results are not checked; a folder that could not be created shows up later as an
        // IOException from the first write into it.
        transactionsFolder.mkdirs()
        attachmentsFolder.mkdirs()
        networkParametersFolder.mkdirs()

    }

    /**
     * Shared by the three write methods. The closed check runs before any file is touched, and an
     * existing file is truncated. onCompletion runs only after the stream has closed without
     * error, so a failed write is never counted. Writing the same id twice keeps one file but adds
     * two to the count.
     */
    private fun writeBytesIntoFile(folder: File, id: SecureHash, bytes: ByteArray, onCompletion: () -> Unit) {
        if (closed)
            throw IllegalStateException("The writer is already closed")

        FileOutputStream(File(folder, id.toString()), false).use {
            it.write(bytes)
        }

        onCompletion()
    }

    /**
     * An IOException becomes FilesystemVaultArchiveWriterException carrying the original message,
     * and the fallback text is used only when that message is null. The IllegalStateException from
     * a closed writer passes through unchanged.
     */
    override fun writeTransaction(id: SecureHash, bytes: ByteArray) {
        try {
            writeBytesIntoFile(transactionsFolder, id, bytes) { transactionsCount.incrementAndGet() }
        } catch (ex: IOException) {
            throw FilesystemVaultArchiveWriterException(
                    ex.message ?: "An error occured while" +
                            "attempting to write transaction data into the file: ${ex.message}")
        }
    }
    /**
     * Same error mapping as writeTransaction; the count feeds the attachment total in the
     * descriptor.
     */
    override fun writeAttachment(id: SecureHash, bytes: ByteArray) {
        try {
            writeBytesIntoFile(attachmentsFolder, id, bytes) { attachmentsCount.incrementAndGet() }
        } catch (ex: IOException) {
            throw FilesystemVaultArchiveWriterException(
                    ex.message ?: "An error occured while" +
                            "attempting to write attachment data into the file: ${ex.message}")
        }
    }

    override fun writeNetworkParameters(id: SecureHash, bytes: ByteArray) {
        try {
            writeBytesIntoFile(networkParametersFolder, id, bytes) { networkParametersCount.incrementAndGet() }
        } catch (ex: IOException) {
            throw FilesystemVaultArchiveWriterException(
                    ex.message ?: "An error occured while" +
                            "attempting to write network parameter data into the file: ${ex.message}")
        }
    }

    /**
     * Deletes each subfolder with its contents and the descriptor if they exist. It does not check
     * closed and leaves path itself in place, so it can run before or after close.
     */
    override fun onFailure() {

        if (transactionsFolder.exists()) {
            FileUtils.deleteDirectory(transactionsFolder)
        }

        if (attachmentsFolder.exists()) {
            FileUtils.deleteDirectory(attachmentsFolder)
        }

        if (networkParametersFolder.exists()) {
            FileUtils.deleteDirectory(networkParametersFolder)
        }

        val recoveryDescriptionFile = File(path, ImportExportConstants.MANUAL_RECOVERY_DESCRIPTION_FILE_NAME)

        if (recoveryDescriptionFile.exists()) {
            recoveryDescriptionFile.delete()
        }

    }

    /**
     * Free bytes on the partition holding path, as reported by File.getFreeSpace.
     */
    override fun getAvailableSpace(): Long = path.freeSpace

    /**
     * A second call throws before anything is written. The descriptor takes the current counts and
     * time and is written over any existing descriptor file in STORAGE_CONTEXT serialization. Only
     * then is the writer marked closed, so if that write fails the writer stays open.
     */
    override fun close() {

        if (closed) {
            throw IllegalStateException("Writer is already closed")
        }

        val recoveryDescription = ManualRecoveryDescriptor(
                recoveryRequestId,
                infoProvider.platformVersion,
                infoProvider.corDappVendor,
                infoProvider.corDappName,
                infoProvider.corDappVersion,
                Date(),
                infoProvider.ourName,
                networkParametersCount.get(),
                attachmentsCount.get(),
                transactionsCount.get())

        FileOutputStream(File(path, ImportExportConstants.MANUAL_RECOVERY_DESCRIPTION_FILE_NAME), false).use {
            it.write(recoveryDescription.serialize(context = SerializationDefaults.STORAGE_CONTEXT).bytes)
        }

        closed = true
    }
}
