package com.r3.dr.ledgerrecover.app.manual.flows

import co.paralleluniverse.fibers.Suspendable

import com.r3.dr.ledgerrecover.app.DatabaseService
import com.r3.dr.ledgerrecover.app.RecoveryRequest
import com.r3.dr.ledgerrecover.app.getDataFromReconciliationStatus
import com.r3.dr.ledgerrecover.app.exceptions.DatabaseServiceException
import com.r3.dr.ledgerrecover.app.exceptions.ManualRecoveryException
import com.r3.dr.ledgerrecover.app.exceptions.ReconciliationStatusDataRetrievalException

import net.corda.core.crypto.SecureHash
import net.corda.core.flows.FlowException
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.InitiatingFlow
import net.corda.core.flows.StartableByRPC
import net.corda.core.identity.Party

import org.slf4j.MarkerFactory

/**
 * InitiateManualRecoveryFlow creates a persistent manual recovery request, and sends the contained [transactionIds] to
 * the counterparty for verification. It saves a record of the recovery in the database through [DatabaseService] and
 * asks the counterparty flow responder to verify the recovery request and persist it on the counterparty side.
 * If the counterparty fails, the locally persisted recovery request is marked as failed.
 *
 * @property party Requester's side view to a counterparty
 * @property transactionIds If given, these transaction ids are used as a base for a recovery request. Otherwise
 * the transaction ids are extracted from [ReconciliationStatus]
 *
 * @return RecoveryRequest Returns the created recovery request, or an exception has been thrown
 *
 * @throws ManualRecoveryException if we fail in [checkIfCurrentRecovery] check
 * @throws ManualRecoveryException The recovery request gets deleted from the db at some point between
 * checking on its parameters in [DatabaseService]
 * @throws ManualRecoveryException Failed retrieval of data from [ReconciliationStatus]
 */

@InitiatingFlow
@StartableByRPC
class InitiateManualRecoveryFlow (private val party:Party,
                                        private val transactionIds:Set<String>? = null)
    : FlowLogic<RecoveryRequest>() {

    /**
     * A one-argument constructor, so the flow can be started with only a party without relying on
     * Kotlin default arguments.
     */
    constructor(party: Party) : this(party, null)

    private val isRequester = true

    @Suspendable
    override fun call(): RecoveryRequest {
        val flowMarker = MarkerFactory.getMarker(this::class.java.simpleName)

        lateinit var secureHashes : Set<SecureHash>

        try {
            // Explicit ids take priority. Only a null set falls back to the reconciliation status,
            // so an empty set stays empty. A malformed id makes SecureHash.parse throw, and that
            // exception is not caught here.
            secureHashes = transactionIds?.map { SecureHash.parse(it) }?.toSet()
                    ?: getDataFromReconciliationStatus(party, serviceHub)
        } catch (ex:DatabaseServiceException) {
            // Database failures are rethrown as ManualRecoveryException, keeping the original
            // message.
            logger.error("Unable to retrieve data from ReconciliationStatus with party: $party.")
            throw ManualRecoveryException(ex.message)
        } catch (ex:ReconciliationStatusDataRetrievalException) {
            logger.error("The retrieved ReconciliationStatus with party: $party was " +
                    "not of the appropriate status.")
            throw ManualRecoveryException(ex.message)
        }

        val databaseService = DatabaseService(serviceHub)
        // Only requests where we are the requester are checked, and this happens after the ids
        // resolve, so retrieval errors are reported first.
        if(checkIfCurrentRecovery(party,isRequester,databaseService)) {
            logger.warn("There is already a current recovery request with $party.")
            throw ManualRecoveryException("There is already a current recovery request.")
        }


        // Save the recovery request
        val manualRecoveryRequest = databaseService.createManualRecoveryRequest(party,isRequester,secureHashes)

        // Ask the counterparty to verify and persist the recovery request
        try {
            val participantSession = initiateFlow(party)
            val request = ManualRecoveryRequest(manualRecoveryRequest.recoveryID, secureHashes)

            // The Boolean reply is ignored. Only a FlowException from the counterparty marks the
            // recovery as failed.
            participantSession.sendAndReceive<Boolean>(request)
        } catch (ex: FlowException) {
            logger.info(flowMarker, "Manual Recovery Initialization has failed for the counterparty " +
                    "with the message: " + ex.message)
            logger.info(flowMarker, "Failing previously initialized manual recovery")
            // Other exception types are not caught, so they propagate and leave the local request
            // as created.
            // The request is not deleted but stored as failed, and it is still returned below
            // instead of an exception being thrown.
            databaseService.failRecovery(manualRecoveryRequest.recoveryID, ex.recoveryFailureReason())
        }

        // Return the recovery request
        return databaseService.getRecoveryRequest(manualRecoveryRequest.recoveryID) ?:
            throw ManualRecoveryException("The recovery request ${manualRecoveryRequest.recoveryID} no longer exists")
    }
}
