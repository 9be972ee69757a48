/*
 * Gives each kind of ledger data (transactions, attachments and network parameters) presence
 * checks, object reads, raw-byte reads, size lookups and an import, all keyed by SecureHash.
 * Getters that can find nothing return a nullable type.
 */
package com.r3.dr.ledgerrecover.app.manual.vaultarchive

import net.corda.core.crypto.SecureHash
import net.corda.core.internal.SignedDataWithCert
import net.corda.core.node.NetworkParameters
import net.corda.core.transactions.SignedTransaction
import java.io.InputStream

/**
 * [Vault] contain blockchain data and provide the ability to update it.
 */
interface Vault {

    fun hasTransaction(id: SecureHash): Boolean

    fun hasAttachment(id: SecureHash): Boolean

    fun hasNetworkParameters(id: SecureHash): Boolean

    fun getTransaction(id: SecureHash): SignedTransaction?

    fun getAttachment(id: SecureHash): InputStream?

    fun getNetworkParameters(id: SecureHash): NetworkParameters?

    fun getSerializedTransaction(id: SecureHash): ByteArray?

    fun getSerializedTransactions(ids: List<SecureHash>): Map<SecureHash, ByteArray>

    fun getSerializedAttachment(id: SecureHash): ByteArray?

    fun getSerializedNetworkParameters(id: SecureHash): ByteArray?

    fun importTransaction(stx: SignedTransaction)

    /**
     * Returns the id under which the bytes were stored, which callers can compare with an expected
     * hash.
     */
    fun importAttachment(attachmentBytes: ByteArray): SecureHash

    fun importNetworkParameters(netParams: SignedDataWithCert<NetworkParameters>)

    /**
     * Checks a transaction without storing it; importTransaction is the storing counterpart.
     */
    fun verifyTransaction(stx: SignedTransaction)

    fun getTransactionSize(id: SecureHash): Long

    fun getAttachmentSize(id: SecureHash): Long

    fun getNetworkParametersSize(id: SecureHash): Long
}
