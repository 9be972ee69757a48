/*
 * An RPC-startable flow that stops a running automatic recovery and marks it failed. It loads the
 * request by id and rejects manual requests, then any request not IN_PROGRESS, each with
 * AutomaticRecoveryException. It then kills the flow running the recovery and stores failReason
 * against the request. The kill comes before the database update, so a request is marked failed
 * only once its flow has been killed without error.
 */
package com.r3.dr.ledgerrecover.app.automatic.flows

import co.paralleluniverse.fibers.Suspendable
import com.r3.dr.ledgerrecover.app.DatabaseService
import com.r3.dr.ledgerrecover.app.RecoveryRequest
import com.r3.dr.ledgerrecover.app.RecoveryStatusFlag
import com.r3.dr.ledgerrecover.app.exceptions.AutomaticRecoveryException
import com.r3.dr.ledgerrecover.app.flowkiller.FlowKillerService
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.StartableByRPC
import java.util.UUID

@StartableByRPC
class FailAutomaticRecoveryFlow(
        private val requestId: UUID,
        private val failReason: String
) : FlowLogic<Unit>() {

    @Suspendable
    override fun call() {
        // Attempt to fail recovery.
        val databaseService = DatabaseService(serviceHub)
        val recoveryRequest: RecoveryRequest = databaseService.getRecoveryRequestOrThrowException(requestId)

        // Checks whether this is a Manual recovery request
        if(recoveryRequest.isManual) {
            throw AutomaticRecoveryException(
                    "Only Automatic Recoveries can be killed this way."
            )
        }

        // Checks whether this request is In Progress
        if(recoveryRequest.recoveryStatusFlag != RecoveryStatusFlag.IN_PROGRESS) {
            // This runs after the manual check, so a manual request is always reported as manual
            // whatever its status.
            throw AutomaticRecoveryException(
                    "Automatic Recovery Requests can only be killed while they are ${RecoveryStatusFlag.IN_PROGRESS}."
            )
        }

        // Kill flow
        val flowId = recoveryRequest.stateMachineRunId!!
        // The !! above means an IN_PROGRESS request with no stateMachineRunId fails here with
        // NullPointerException before any flow is killed or any status changes.
        val flowKillerService = FlowKillerService()
        flowKillerService.killFlow(flowId)

        // Reached only if killFlow returns normally; if it throws, the request keeps its
        // IN_PROGRESS status.
        databaseService.failRecovery(requestId, failReason)
    }
}
