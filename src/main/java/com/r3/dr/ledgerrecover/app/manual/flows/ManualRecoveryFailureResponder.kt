package com.r3.dr.ledgerrecover.app.manual.flows

import co.paralleluniverse.fibers.Suspendable

import com.r3.dr.ledgerrecover.app.DatabaseService
import com.r3.dr.ledgerrecover.app.exceptions.ManualRecoveryException

import net.corda.core.flows.FlowLogic
import net.corda.core.flows.FlowSession
import net.corda.core.flows.InitiatedBy

import org.slf4j.MarkerFactory

/**
 * The [ManualRecoveryFailureResponder] class is the responder to [FailManualRecoveryFlow]. This flow receives and
 * unwraps a [RecoveryFailReason] which contains the UUID of the [RecoveryRequest] that the counterparty wants to fail,
 * as well as the String reason for this.
 * The node will then ensure that the counterparty is also the party of the recovery request, as well as check that the
 * request is in fact manual.
 * After these checks pass, the flow will fail the RecoveryRequest in the db with the given fail reason.
 * If the checks fail, an exception with an appropriate message is thrown.
 *
 * @property session The flow session
 *
 * @throws ManualRecoveryException if the UUID of the recovery request is unknown
 * @throws ManualRecoveryException if the counterparty of the recovery request isn't the party that sent the request
 * @throws ManualRecoveryException if the encompassed recovery request isn't a Manual Recovery Request
 * @throws ManualRecoveryException if the provided fail reason contains bad characters, or is too long
 *
 * @see RecoveryFailReason
 * @see FailManualRecoveryFlow
 */

@InitiatedBy(FailManualRecoveryFlow::class)
class ManualRecoveryFailureResponder(val session: FlowSession) : FlowLogic<Unit>(){
    @Suspendable
    override fun call(){
        val flowMarker = MarkerFactory.getMarker(this::class.java.simpleName)

        // Unwrap and verify that the input RecoveryFailReason is valid
        logger.info(flowMarker,"Attempting to unwrap the reason a RecoveryRequest should be failed")
        val reasonForRecoveryFail = session.receive<RecoveryFailReason>().fromUntrustedWorld

        // The reason is validated before any database lookup, so an invalid reason is rejected
        // whatever the id.
        if(!isFailReasonValid(reasonForRecoveryFail.failReason)){
            throw ManualRecoveryException("The failReason is either too long or has unacceptable characters.")
        }

        val databaseService = DatabaseService(serviceHub)

        // If the recovery doesn't exist in the db, the record returned will be null, and an exception thrown.
        val currRecovery = databaseService.getRecoveryRequest(reasonForRecoveryFail.id)
                ?: throw ManualRecoveryException("Recovery with ID ${reasonForRecoveryFail.id} doesn't exist")

        // We cannot proceed to fail the recovery if it isn't a manual recovery request:
        if(!currRecovery.isManual){
            throw ManualRecoveryException("The counterparty has asked us to Manually fail an automatic RecoveryRequest. " +
                    "Only Manual Recovery Requests can be failed using this flow responder.")
        }

        // If the parties check out then we fail the agreed upon recovery otherwise we throw an exception
        if (currRecovery.party == session.counterparty && currRecovery.isManual) {
            // Only the party recorded on the request may fail it. The isManual test in the
            // condition is always true at this point.
            logger.info(flowMarker, "Failing the specified RecoveryRequest")
            // The stored reason is the validated text with a fixed prefix added, so it is longer
            // than the text that was length-checked.
            databaseService.failRecovery(currRecovery.recoveryID,
                    "The counterparty has failed this flow for the following reason: " + reasonForRecoveryFail.failReason)
            logger.info(flowMarker, "The specified RecoveryRequest: ${reasonForRecoveryFail.id}, is now in a failed status")
        }
        else{
            // Reached when the sender is not the party recorded on the request.
            throw ManualRecoveryException("Invalid recovery failure request")
        }
    }
}
