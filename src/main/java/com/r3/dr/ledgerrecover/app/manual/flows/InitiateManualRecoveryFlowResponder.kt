package com.r3.dr.ledgerrecover.app.manual.flows

import co.paralleluniverse.fibers.Suspendable

import com.r3.dr.ledgergraph.services.LedgerGraphService
import com.r3.dr.ledgerrecover.app.DatabaseService
import com.r3.dr.ledgerrecover.app.verifier.RecoveryRequestVerifier

import net.corda.core.flows.FlowLogic
import net.corda.core.flows.FlowSession
import net.corda.core.flows.InitiatedBy

import org.slf4j.MarkerFactory

/**
 * [InitiateManualRecoveryFlowResponder] is the responder to [InitiateManualRecoveryFlow]. The counterparty verifies
 * the received [ManualRecoveryRequest] with [RecoveryRequestVerifier], and persists the recovery request.
 *
 * @property session [FlowSession] with the requester's flow instance
 *
 * @see InitiateManualRecoveryFlow
 */
@InitiatedBy(InitiateManualRecoveryFlow::class)
class InitiateManualRecoveryFlowResponder(private val session: FlowSession) : FlowLogic<Unit>() {
    /**
     * False because this side persists the request as the counterparty, not the requester.
     */
    private val isRequester = false

    @Suspendable
    override fun call() {
        val flowMarker = MarkerFactory.getMarker(this::class.java.simpleName)
        val databaseService = DatabaseService(serviceHub)
        val ledgerGraphService = serviceHub.cordaService(LedgerGraphService::class.java)

        logger.info(flowMarker,"Receiving a request for manual recovery from: ${session.counterparty}")
        // The payload is checked by RecoveryRequestVerifier before anything is persisted. If
        // verification throws, nothing is stored and no reply is sent.
        val request = session.receive<ManualRecoveryRequest>().fromUntrustedWorld

        // Verify the manual recovery request
        RecoveryRequestVerifier(ledgerGraphService).verifyRequest(ourIdentity, session.counterparty, request.transactionIDs)

        logger.info(flowMarker, "Attempting to persist the RecoveryRequest received from the counterparty.")
        // The requester's recoveryId is reused, so both nodes record the recovery under the same
        // UUID.
        databaseService.createManualRecoveryRequest(request.recoveryId, session.counterparty, isRequester, request.transactionIDs)

        // Tell the requester that the request has passed the verification:
        session.send(true)
    }
}
