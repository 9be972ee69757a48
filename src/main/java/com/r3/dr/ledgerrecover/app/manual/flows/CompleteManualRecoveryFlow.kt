/*
 * Marks an existing manual recovery request as completed, either when started over RPC or when run
 * as a subflow after an export. It loads the request by id and rejects it if it is missing, not
 * current or not manual, checked in that order. Only after all three checks pass does it write the
 * completion.
 */
package com.r3.dr.ledgerrecover.app.manual.flows

import co.paralleluniverse.fibers.Suspendable

import com.r3.dr.ledgerrecover.app.DatabaseService
import com.r3.dr.ledgerrecover.app.exceptions.ManualRecoveryException

import java.util.UUID

import net.corda.core.flows.FlowLogic
import net.corda.core.flows.InitiatingFlow
import net.corda.core.flows.StartableByRPC

import org.slf4j.MarkerFactory

/**
 * This is the CompleteManualRecoveryFlow.
 * It is responsible for marking manual recoveries as complete.
 *
 * @property requestId Unique ID for the recovery request.
 */
@InitiatingFlow
@StartableByRPC
class CompleteManualRecoveryFlow(private val requestId: UUID): FlowLogic<Unit>() {

    /**
     * UUID.fromString throws IllegalArgumentException on a malformed id, so a bad string fails
     * before call runs.
     */
    constructor(requestId: String) : this(UUID.fromString(requestId))

    @Suspendable
    override fun call() {
        val marker = MarkerFactory.getMarker(this::class.simpleName)
        val dbService = DatabaseService(serviceHub)
        val requestInDB = dbService.getRecoveryRequest(requestId) ?: throw ManualRecoveryException("The RecoveryRequest with id: $requestId does not exist.")

        if (!checkIfRecoveryIsCurrent(requestInDB)) throw ManualRecoveryException("There is no current Recovery Request to complete.")
        if (!requestInDB.isManual) throw ManualRecoveryException("Only Manual Recovery Requests can be failed using this flow.")

        logger.info(marker, "Attempting to complete the specified RecoveryRequest")
        // Completes the request by the id stored on the loaded record, which was found by the same
        // requestId.
        dbService.completeRecovery(requestInDB.recoveryID)
        logger.info(marker, "The RecoveryRequest with id: ${requestInDB.recoveryID} is now completed")
    }
}
