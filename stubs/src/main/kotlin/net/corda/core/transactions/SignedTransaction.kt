// Stand-in for the node API's transactions: their content, id, signatures and verification.
package net.corda.core.transactions

import net.corda.core.contracts.ContractState
import net.corda.core.contracts.StateRef
import net.corda.core.contracts.TransactionResolutionException
import net.corda.core.crypto.SecureHash
import net.corda.core.node.ServiceHub
import net.corda.core.serialization.CordaSerializable
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException

/**
 * The content of a transaction. Its [id] is the SHA-256 hash of that content.
 */
@CordaSerializable
data class WireTransaction(
        val inputs: List<StateRef>,
        val outputs: List<ContractState>,
        val attachments: List<SecureHash>,
        val networkParametersHash: SecureHash?,
        val privacySalt: SecureHash
) {
    val id: SecureHash
        get() = SecureHash.sha256(listOf(inputs, outputs.map { it.participants.map { party -> party.name } },
                attachments, networkParametersHash, privacySalt).toString().toByteArray())
}

/**
 * A signature over a transaction id, [by] the key that made it.
 */
@CordaSerializable
class TransactionSignature(val by: PublicKey, val bytes: ByteArray) {
    /** Whether this is a valid signature of [id] by [by]. */
    fun isValid(id: SecureHash): Boolean = try {
        Signature.getInstance(SIGNATURE_ALGORITHM).run {
            initVerify(by)
            update(id.bytes)
            verify(bytes)
        }
    } catch (e: SignatureException) {
        false
    }

    companion object {
        const val SIGNATURE_ALGORITHM = "SHA256withECDSA"
    }
}

/**
 * A transaction with the signatures of its participants.
 */
@CordaSerializable
class SignedTransaction(val tx: WireTransaction, val sigs: List<TransactionSignature>) {
    val id: SecureHash get() = tx.id

    val networkParametersHash: SecureHash? get() = tx.networkParametersHash

    /**
     * Fails when an input transaction, attachment or the network parameters that this transaction names is missing
     * from [services], or when a signature is wrong; with [checkSufficientSignatures], also when a participant of its
     * outputs has not signed.
     */
    fun verify(services: ServiceHub, checkSufficientSignatures: Boolean = true) {
        tx.inputs.forEach { services.validatedTransactions.getTransaction(it.txhash) ?: throw TransactionResolutionException(it.txhash) }
        tx.attachments.forEach { if (!services.attachments.hasAttachment(it)) throw TransactionResolutionException(it) }
        tx.networkParametersHash?.let { services.networkParametersService.lookup(it) ?: throw TransactionResolutionException(it) }
        sigs.firstOrNull { !it.isValid(id) }?.let { throw SignatureException("Invalid signature by ${it.by} on transaction $id") }
        if (checkSufficientSignatures) {
            val unsigned = tx.outputs.flatMap { it.participants }.filter { party -> sigs.none { it.by == party.owningKey } }
            if (unsigned.isNotEmpty()) throw SignatureException("Missing signatures on transaction $id by $unsigned")
        }
    }

    override fun toString() = "SignedTransaction(id=$id)"
}
