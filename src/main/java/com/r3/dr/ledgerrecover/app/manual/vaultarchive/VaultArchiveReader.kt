/*
 * Gives read access to an archive by SecureHash. Each kind of data has a presence check and a
 * read. Transactions and network parameters come back as typed objects, and attachments as raw
 * bytes. getAllTransactionIds lists the transaction ids the archive holds.
 */
package com.r3.dr.ledgerrecover.app.manual.vaultarchive

import net.corda.core.crypto.SecureHash
import net.corda.core.internal.SignedDataWithCert
import net.corda.core.node.NetworkParameters
import net.corda.core.transactions.SignedTransaction

/**
 * Implementors provide the ability to read transactions, attachments and network parameters from persisted storage.
 */
interface VaultArchiveReader {
    fun hasTransaction(id: SecureHash): Boolean

    fun hasAttachment(id: SecureHash): Boolean

    fun hasNetworkParameters(id: SecureHash): Boolean

    fun readTransaction(id: SecureHash): SignedTransaction?

    fun readAttachment(id: SecureHash): ByteArray?

    fun readNetworkParameters(id: SecureHash): SignedDataWithCert<NetworkParameters>?

    fun getAllTransactionIds(): Set<SecureHash>
}
