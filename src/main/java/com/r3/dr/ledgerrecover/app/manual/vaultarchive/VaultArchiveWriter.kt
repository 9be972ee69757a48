package com.r3.dr.ledgerrecover.app.manual.vaultarchive

import net.corda.core.crypto.SecureHash
import java.io.Closeable

/**
 * Implementors allow to write transactions, attachments and network parameters to the local storage.
 * Use it when exporting blockchain data to the manual flow.
 */
interface VaultArchiveWriter : Closeable {
    /**
     * Takes already-serialised bytes, such as those from Vault.getSerializedTransaction.
     */
    fun writeTransaction(id: SecureHash, bytes: ByteArray)

    fun writeAttachment(id: SecureHash, bytes: ByteArray)

    fun writeNetworkParameters(id: SecureHash, bytes: ByteArray)

    /**
     * Lets the writer react to a failed export separately from close().
     */
    fun onFailure()

    fun getAvailableSpace(): Long
}
