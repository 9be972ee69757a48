package com.r3.dr.ledgerrecover.app.automatic.flows

import co.paralleluniverse.fibers.Suspendable

import com.r3.dr.common.persistence.NodeDatabaseRepository
import com.r3.dr.ledgerrecover.app.ConfigurationService
import com.r3.dr.ledgerrecover.app.DatabaseService
import com.r3.dr.ledgerrecover.app.getDataFromReconciliationStatus
import com.r3.dr.ledgerrecover.app.exceptions.AutomaticRecoveryException
import com.r3.dr.ledgerrecover.app.exceptions.DatabaseServiceException
import com.r3.dr.ledgerrecover.app.exceptions.ReconciliationStatusDataRetrievalException
import com.r3.dr.ledgerrecover.app.exceptions.RequestLimitExceededException
import com.r3.dr.ledgerrecover.app.exceptions.TransactionLimitExceededException
import com.r3.dr.ledgersync.app.flows.RefreshReconciliationStatusesFlow
import com.r3.dr.ledgersync.app.persistence.ReconciliationStatusFlags

import net.corda.core.flows.FlowLogic
import net.corda.core.flows.InitiatingFlow
import net.corda.core.flows.StartableByRPC
import net.corda.core.identity.Party

import org.slf4j.MarkerFactory

/**
 * This flow is executed on the requester node side.
 */
@InitiatingFlow
@StartableByRPC
class AutomaticLedgerRecoverFlow(private val party: Party) : FlowLogic<Unit>() {

    @Suspendable
    override fun call()  {
        /**
         * First generate a list of [SecureHash] that are the product of differences recorded from the
         * last reconciliation process with the [party].
         */
        val rawSecureHashesForRecovery = try {
            // Both lookup failures are rethrown as AutomaticRecoveryException, so the caller
            // handles one type and keeps the original message.
            getDataFromReconciliationStatus(party, serviceHub)
        } catch (ex: DatabaseServiceException) {
            logger.error("Unable to retrieve data from ReconciliationStatus with party: $party.")
            throw AutomaticRecoveryException(ex.message)
        } catch (ex: ReconciliationStatusDataRetrievalException) {
            logger.error("The retrieved ReconciliationStatus with party: $party was not" +
                    " of the appropriate status.")
            throw AutomaticRecoveryException(ex.message)
        }
        val marker = MarkerFactory.getMarker(AutomaticLedgerRecoverFlow::class.java.simpleName)
        /**
         * Next we provide filtering logic to remove all [SecureHash] values found in this node's vault.
         */
        val nodeDatabaseRepository = NodeDatabaseRepository(serviceHub)
        // Drops hashes this node already holds, so a repeated or concurrent recovery requests only
        // what is still missing.
        val secureHashesForRecovery = rawSecureHashesForRecovery.filter {
            !nodeDatabaseRepository.hasTransaction(it)
        }.toSet()

        // retrieve the values of the configuration service for comparison
        val configurationService = serviceHub.cordaService(ConfigurationService::class.java)
        val maxAllowedTransactions = configurationService.maximumAllowedTransactions
        logger.info(marker, "Found limit maxAllowedTransactions: $maxAllowedTransactions")
        // if there are no secure hashes left for recovery throw an exception
        if (secureHashesForRecovery.isEmpty())  {
            // Emptiness is checked after filtering, because every difference may already have been
            // recovered.
            logger.error(marker, "List of Transaction IDs to recover must not be empty.")
            throw AutomaticRecoveryException("The List of Transaction IDs to recover is empty. " +
                    "This may be a result of concurrent recovery processes. " +
                    "Please run ${RefreshReconciliationStatusesFlow::class.java.simpleName} " +
                    "to determine if further action is required. " +
                    "If the last recorded status is ${ReconciliationStatusFlags.DIFFERENCES_NOT_FOUND}, " +
                    "no further action is required.")
        }

        // Stop the requester from overstepping the maxAllowedTransactions
        if (secureHashesForRecovery.size > maxAllowedTransactions) {
            // The limit is inclusive. With a limit of 100, 100 IDs pass and 101 are rejected. The
            // responder repeats this check against its own configuration.
            logger.error(marker, "Requested number of transactions should not be over the limit." +
                    " Total number of transactions:${secureHashesForRecovery.size}," +
                    " Transaction limit = $maxAllowedTransactions." +
                    " Consider using Manual Ledger Recover instead.")
            throw TransactionLimitExceededException("Requested number of transactions should not be over the limit. " +
                    "Consider using Manual Ledger Recover instead.")
        }

        // Rate limit by counter party
        val maxAllowedRequests = configurationService.maximumAllowedRequests
        val timewindowForRequests = configurationService.timewindowForRequests
        val requestorDBService = DatabaseService(serviceHub)
        // true counts requests this node made as requester. The responder passes false to count
        // its own side.
        val requestsByParty = requestorDBService.getNumberOfAutomaticRecoveryRequestsInWindow(party,
                true, timewindowForRequests)

        // This request is not yet stored, so >= allows exactly maxAllowedRequests per window. With
        // 5 existing and a limit of 5, the log reports 6. All checks run before initiateFlow, so a
        // rejected request opens no session.
        if (requestsByParty >= maxAllowedRequests) {
            logger.error(marker,"Number of requests should not be over the limit." +
                    " Total requests = ${requestsByParty+1}, Request limit = $maxAllowedRequests")
            throw RequestLimitExceededException("Number of requests should not be over the limit.")
        }

        // initiate a flow if the above conditions are met
        val otherPartySession = initiateFlow(party)
        logger.info(marker, "Initiated a flow with $party.")
        // tell the node we are about to start the recovery
        val recoveryRequest = requestorDBService.createAutomaticRecoveryRequest(party, true,
                secureHashesForRecovery, stateMachine.id)
        logger.info(marker, "RecoveryRequest created with ID: ${recoveryRequest.recoveryID}.")
        // Once the request row exists, every exit path marks it completed or failed before any
        // exception propagates.
        try {
            // first round-trip to send the secureHashes to be recovered
            otherPartySession.send(secureHashesForRecovery)
            logger.info(marker, "Sent ${secureHashesForRecovery.size} transaction IDs to recover.")

            // receive one transaction per requested ID
            repeat(secureHashesForRecovery.size) {
                // One receive per requested ID, matching the responder's one send per received ID.
                // The counts must stay equal on both sides.
                subFlow(ReceiveTransactionWithLoggingFlow(otherPartySession, recoveryRequest))
            }

            logger.info(marker, "Received ${secureHashesForRecovery.size} transactions.")
            // declare the recovery complete after it has been finalised.
            requestorDBService.completeRecovery(recoveryRequest.recoveryID)
            logger.info(marker, "RecoveryStatus Completed with ID: ${recoveryRequest.recoveryID}.")
        } catch (e: Exception) {
            // update fail tx to the db
            requestorDBService.failRecovery(recoveryRequest.recoveryID, e.recoveryFailureReason())
            logger.error("Recovery Failed with ID: ${recoveryRequest.recoveryID}.")
            // propagates the exception back to the caller.
            throw e
        }

        // Reached only after a successful recovery. A failure above rethrows and skips the status
        // refresh.
        subFlow(RefreshReconciliationStatusesFlow())
    }
}
