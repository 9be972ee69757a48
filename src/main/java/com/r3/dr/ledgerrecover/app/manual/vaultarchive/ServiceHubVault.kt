/*
 * Adapts a Corda ServiceHub to Vault. Presence checks, object reads and imports go through the
 * hub's transaction, attachment and network-parameter services. Sizes and raw serialized bytes
 * come from a DatabaseService built over the same hub.
 */
package com.r3.dr.ledgerrecover.app.manual.vaultarchive

import com.r3.dr.ledgerrecover.app.DatabaseService
import net.corda.core.crypto.SecureHash
import net.corda.core.internal.NetworkParametersStorage
import net.corda.core.internal.SignedDataWithCert
import net.corda.core.node.NetworkParameters
import net.corda.core.node.ServiceHub
import net.corda.core.serialization.SerializationDefaults
import net.corda.core.serialization.serialize
import net.corda.core.transactions.SignedTransaction
import java.io.InputStream

/**
 * Uploader name stored with every attachment imported here.
 */
private const val ATTACHMENT_UPLOADER_NAME: String = "ledger-recover"

/**
 * Implements [Vault] backed by [ServiceHub].
 */
class ServiceHubVault(private val serviceHub: ServiceHub) : Vault {

    /**
     * Built once from the same hub; it serves every size and serialized-bytes query below.
     */
    private val databaseService = DatabaseService(serviceHub)

    override fun hasTransaction(id: SecureHash): Boolean {
        return serviceHub.validatedTransactions.getTransaction(id) != null
    }

    override fun hasAttachment(id: SecureHash): Boolean {
        return serviceHub.attachments.hasAttachment(id)
    }

    override fun hasNetworkParameters(id: SecureHash): Boolean {
        return serviceHub.networkParametersService.lookup(id) != null
    }

    override fun getTransaction(id: SecureHash): SignedTransaction? {
        return serviceHub.validatedTransactions.getTransaction(id)
    }

    /**
     * Returns null when the attachment is absent; otherwise it opens a fresh stream that the
     * caller must close.
     */
    override fun getAttachment(id: SecureHash): InputStream? {
        return serviceHub.attachments.openAttachment(id)?.open()
    }

    override fun getNetworkParameters(id: SecureHash): NetworkParameters? {
        //NB. it does not throw an exception if network parameters are not available
        return serviceHub.networkParametersService.lookup(id)
    }

    /**
     * Passing true to verify also demands every required signature, so an invalid transaction
     * throws before recordTransactions stores it and notifies the vault.
     */
    override fun importTransaction(stx: SignedTransaction) {
        stx.verify(serviceHub, true)
        serviceHub.recordTransactions(true, stx)
    }

    override fun importAttachment(attachmentBytes: ByteArray): SecureHash {
        return serviceHub.attachments.importAttachment(attachmentBytes.inputStream(), ATTACHMENT_UPLOADER_NAME, null)
    }

    /**
     * saveParameters lives on the internal storage type, so the hub's service is cast to it; any
     * other implementation throws ClassCastException here.
     */
    override fun importNetworkParameters(netParams: SignedDataWithCert<NetworkParameters>) {
        (serviceHub.networkParametersService as NetworkParametersStorage).saveParameters(netParams)
    }

    /**
     * Runs the same check as importTransaction but records nothing.
     */
    override fun verifyTransaction(stx: SignedTransaction) {
        stx.verify(serviceHub, true)
    }

    override fun getTransactionSize(id: SecureHash): Long {
        return databaseService.getSizeOfTransaction(id)
    }

    override fun getAttachmentSize(id: SecureHash): Long {
        return databaseService.getSizeOfAttachment(id)
    }

    override fun getNetworkParametersSize(id: SecureHash): Long {
        return databaseService.getSizeOfNetworkParameters(id)
    }

    override fun getSerializedTransaction(id: SecureHash): ByteArray? {
        return databaseService.getSerializedTransaction(id)?.transaction
    }

    /**
     * Parses each row's string id back to a SecureHash; rows that share an id collapse into one
     * entry, and the last one is kept.
     */
    override fun getSerializedTransactions(ids: List<SecureHash>): Map<SecureHash, ByteArray> {
        return databaseService.getSerializedTransactions(ids).map { SecureHash.parse(it.txId) to it.transaction }.toMap()
    }

    override fun getSerializedAttachment(id: SecureHash): ByteArray? {
        return databaseService.getSerializedAttachment(id)?.content
    }

    /**
     * Re-serializes the stored signed parameters in the storage context; null when none are
     * stored.
     */
    override fun getSerializedNetworkParameters(id: SecureHash): ByteArray? {
        return databaseService.getSerializedNetworkParameters(id)?.signedNetworkParameters
                ?.serialize(context = SerializationDefaults.STORAGE_CONTEXT)?.bytes
    }
}
