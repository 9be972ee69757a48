package com.r3.dr.ledgerrecover.app.manual.flows

import co.paralleluniverse.fibers.Suspendable

import com.r3.dr.ledgerrecover.app.DatabaseService
import com.r3.dr.ledgerrecover.app.exceptions.ManualRecoveryException

import java.util.UUID

import net.corda.core.flows.FlowLogic
import net.corda.core.flows.InitiatingFlow
import net.corda.core.flows.StartableByRPC

import org.slf4j.MarkerFactory

const val MAX_FAILURE_REASON_STRING_LENGTH = 128

/**
 * The strict comparison means at most 127 UTF-16 chars pass. An empty reason passes, and any
 * undefined code unit rejects the reason.
 */
internal fun isFailReasonValid(failReason: String): Boolean{
    return if (failReason.length < MAX_FAILURE_REASON_STRING_LENGTH) {
        failReason.all { Character.isDefined(it) }
    } else {
        false
    }
}

/**
 * This is the FailManualRecoveryFlow. It is responsible for:
 * - Checking if fail reason provided by the RPC is in correct format.
 * - Checking the if recovery corresponding to requestId exists
 * - Checking validity of the recovery corresponding to the requestId
 * - Sending fail reason to the counterparty
 *
 * @property requestId Unique ID for the recovery request.
 * @property failReason Reason for the failure of the recovery request.
 */
@InitiatingFlow
@StartableByRPC
class FailManualRecoveryFlow(private val requestId: UUID,
                             private val failReason: String) : FlowLogic<Unit>() {

    /**
     * A malformed UUID string throws IllegalArgumentException before call() runs.
     */
    constructor(requestId: String, failReason: String) : this(UUID.fromString(requestId), failReason)

    @Suspendable
    override fun call() {
        val marker = MarkerFactory.getMarker(this::class.simpleName)
        val dbService = DatabaseService(serviceHub)
        val requestInDB = dbService.getRecoveryRequest(requestId) ?: throw ManualRecoveryException("The RecoveryRequest with id: $requestId does not exist.")

        // Every check runs before the counterparty is contacted, so a rejected request sends
        // nothing.
        if (!requestInDB.isManual) throw ManualRecoveryException("Only Manual Recovery Requests can be failed using this flow.")
        if (!isFailReasonValid(failReason)) throw ManualRecoveryException("The failReason is either too long or has unacceptable characters.")
        if (!checkIfRecoveryIsCurrent(requestInDB)) throw ManualRecoveryException("The specified RecoveryRequest is not current.")

        logger.info(marker, "Notifying the counterparty that they should fail the RecoveryRequest in question")
        // The counterparty is told first. If the send throws, failRecovery below is never reached
        // and our record keeps its old status.
        initiateFlow(requestInDB.party).send(RecoveryFailReason(requestInDB.recoveryID, failReason))
        logger.info(marker, "Updating our record of the RecoveryRequest to a Failed status")
        // The same reason that was sent to the counterparty is stored locally.
        dbService.failRecovery(requestInDB.recoveryID, failReason)
    }
}
