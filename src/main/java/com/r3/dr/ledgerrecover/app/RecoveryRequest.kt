/*
 * Defines the JPA entity for CR_RECOVERY_REQUEST, keyed by a recovery UUID stored as text. Each
 * row records one recovery with its party, role, timing, status and the transaction IDs asked for.
 * The requested IDs are held as a serialized blob; deserializedTransactionIDs decodes them on
 * every access, and toString uses that decoded set. Only timeFinished, recoveryStatusFlag,
 * failureReason and stateMachineRunId are updatable columns, so those are the only fields a later
 * update can change.
 */
package com.r3.dr.ledgerrecover.app

import java.util.UUID

import javax.persistence.Column
import javax.persistence.Convert
import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.Lob
import javax.persistence.Table

import net.corda.core.crypto.SecureHash
import net.corda.core.identity.Party
import net.corda.core.serialization.CordaSerializable
import net.corda.core.serialization.SerializationDefaults
import net.corda.core.serialization.deserialize

import org.apache.commons.lang3.ArrayUtils
import org.hibernate.annotations.Type

@Entity(name = "RecoveryRequest")
@Table(name = "CR_RECOVERY_REQUEST")
@CordaSerializable
data class RecoveryRequest(
        @Id
        @Column(name = "recovery_id", nullable = false, updatable = false)
        @Type(type = "uuid-char")
        val recoveryID: UUID,

        @Column(name = "party_name", nullable = false, updatable = false)
        val party: Party,

        @Column(name = "is_requester", nullable = false, updatable = false)
        val isRequester: Boolean,

        @Column(name = "time_started", nullable = false, updatable = false)
        val timeStarted: Long = System.currentTimeMillis(),

        @Column(name = "time_finished")
        val timeFinished: Long? = null,

        @Lob
        @Column(name = "requested_transaction_ids", nullable = false, updatable = false)
        val requestedTransactionIDs: ByteArray = ArrayUtils.EMPTY_BYTE_ARRAY,

        @Convert(converter = RecoveryStatusFlagConverter::class)
        @Column(name = "recovery_status", nullable = false)
        val recoveryStatusFlag: RecoveryStatusFlag,

        @Column(name = "failure_reason", nullable = true)
        @Type(type = "text")
        val failureReason: String? = "",

        @Column(name = "is_manual", nullable = false, updatable = false)
        val isManual: Boolean,

        @Column(name = "state_machine_run_id")
        val stateMachineRunId: String? = null
) {
    // The stored IDs are serialized with the storage context; an empty blob means no IDs.
    val deserializedTransactionIDs: Set<SecureHash> get() = if (requestedTransactionIDs.isEmpty()) {
        // An empty blob, which is also the default, yields an empty set without calling the
        // deserializer.
        emptySet()
    } else {
        requestedTransactionIDs.deserialize<Set<SecureHash>>(context = SerializationDefaults.STORAGE_CONTEXT)
    }

    override fun toString(): String {
        // The set is read once into a local, so the blob is decoded a single time for both the
        // size check and the output.
        val deserializedRequestedTransactionsIDs = deserializedTransactionIDs
        // A set of more than ten IDs prints as [...], so eleven IDs never appear in full, while
        // ten or fewer are listed; failureReason is wrapped in quotes.
        return "RecoveryRequest(recoveryID=$recoveryID, party=$party, isRequester=$isRequester, timeStarted=$timeStarted, timeFinished=$timeFinished, requestedTransactionIDs=${if (deserializedRequestedTransactionsIDs.size > 10) "[...]" else deserializedRequestedTransactionsIDs}, recoveryStatusFlag=$recoveryStatusFlag, failureReason='$failureReason', isManual=$isManual, stateMachineRunId=$stateMachineRunId)"
    }
}
