package com.r3.dr.ledgerrecover.app.automatic.flows

import co.paralleluniverse.fibers.Suspendable

import com.r3.dr.ledgergraph.services.LedgerGraphService
import com.r3.dr.ledgerrecover.app.ConfigurationService
import com.r3.dr.ledgerrecover.app.DatabaseService
import com.r3.dr.ledgerrecover.app.exceptions.AutomaticRecoveryException
import com.r3.dr.ledgerrecover.app.exceptions.RequestLimitExceededException
import com.r3.dr.ledgerrecover.app.exceptions.TransactionLimitExceededException
import com.r3.dr.ledgerrecover.app.verifier.RecoveryRequestVerifier

import net.corda.core.crypto.SecureHash
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.FlowSession
import net.corda.core.flows.InitiatedBy
import net.corda.core.utilities.unwrap

import org.slf4j.MarkerFactory

/**
 * This flow is executed on the responder/counterpart node side.
 */
@InitiatedBy(AutomaticLedgerRecoverFlow::class)
class AutomaticLedgerRecoverFlowResponder(private val session: FlowSession) : FlowLogic<Unit>() {
    @Suspendable
    override fun call()  {
        val marker = MarkerFactory.getMarker(AutomaticLedgerRecoverFlowResponder::class.java.simpleName)
        // retrieve the values of the config for comparison
        val configurationService = serviceHub.cordaService(ConfigurationService::class.java)
        val ledgerGraphService = serviceHub.cordaService(LedgerGraphService::class.java)
        val maxAllowedTransactions = configurationService.maximumAllowedTransactions
        logger.info(marker, "Found limit maxAllowedTransactions: $maxAllowedTransactions")
        // receive the secure hashes to be recovered
        val transactionIDs = session.receive<Set<SecureHash>>().fromUntrustedWorld
        logger.info(marker, "Received recovery request for ${transactionIDs.size} transactions " +
                "from party ${session.counterparty}.")
        //if transaction ids to be recovered is empty throw an exception
        if (transactionIDs.isEmpty()) {
            // The responder applies the same emptiness, size and rate checks itself rather than
            // relying on the requester's.
            logger.error(marker, "List of Transaction IDs to recover must not be empty.")
            throw AutomaticRecoveryException("List of Transaction IDs to recover must not be empty.")
        }

        // Stop the responder from exceeding set maxAllowedTransactions
        if (transactionIDs.size > maxAllowedTransactions) {
            // Inclusive limit, as on the requester: exactly maxAllowedTransactions IDs are
            // accepted.
            logger.error(marker, "Requested number of transactions should not be over the limit." +
                    " Total number of transactions:${transactionIDs.size}," +
                    " Transaction limit = $maxAllowedTransactions." +
                    " Consider using Manual Ledger Recover instead.")
            throw TransactionLimitExceededException("Requested number of transactions should not be over the limit. " +
                    "Consider using Manual Ledger Recover instead.")
        }

        // Rate limit by counter party
        val maxAllowedRequests = configurationService.maximumAllowedRequests
        val timewindowForRequests = configurationService.timewindowForRequests
        val responderDBService = DatabaseService(serviceHub)
        // false counts requests answered for this counterparty as responder, kept apart from
        // requests this node initiated.
        val requestsByParty = responderDBService.getNumberOfAutomaticRecoveryRequestsInWindow(session.counterparty,
                false, timewindowForRequests)

        // This request is not stored yet, so >= permits exactly maxAllowedRequests within the
        // window.
        if (requestsByParty >= maxAllowedRequests) {
            logger.error(marker,"Number of requests should not be over the limit." +
                    " Total requests = ${requestsByParty+1}, Request limit = $maxAllowedRequests")
            throw RequestLimitExceededException("Number of requests should not be over the limit.")
        }

        // validate secureHashes against the [LedgerGraphService]
        RecoveryRequestVerifier(ledgerGraphService).verifyRequest(ourIdentity, session.counterparty, transactionIDs)

        // record recovery has started
        val recoveryDBService = DatabaseService(serviceHub)
        // Any request rejected by the checks above throws before this row is created.
        val recoveryRequest = recoveryDBService.createAutomaticRecoveryRequest(session.counterparty, false,
                transactionIDs, stateMachine.id)
        logger.info(marker, "Created Recovery Request with ID: ${recoveryRequest.recoveryID}.")
        try {
            // send transactions to requester
            val signedTransactions = transactionIDs.map {
                logger.trace(marker, "Attempting to get transaction $it from the vault." )
                // lookup if the transaction exists in the vault
                serviceHub.validatedTransactions.getTransaction(it) ?: throw AutomaticRecoveryException("Transaction $it not found in vault.")
            }

            // Every ID is looked up before any transaction is sent, so a missing one fails the
            // recovery with nothing transmitted.
            signedTransactions.forEach { stx ->
                logger.trace(marker, "Attempting to send transaction $stx.")
                // One send per ID, in the same count the requester expects to receive.
                subFlow(SendTransactionWithLoggingFlow(session, stx, recoveryRequest))
            }

            logger.info(marker,"All ${signedTransactions.size} transactions have been sent.")
            // if at this point nothing has went wrong, then mark the recovery request completed.
            recoveryDBService.completeRecovery(recoveryRequest.recoveryID)
            logger.info(marker, "RecoveryStatus Completed with ID: ${recoveryRequest.recoveryID}.")
        } catch(e: Exception) {
            // if any exception was thrown during the recovery, the recovery is recorded as failed.
            recoveryDBService.failRecovery(recoveryRequest.recoveryID, e.recoveryFailureReason())
            logger.error(marker, "Recovery Failed with ID: ${recoveryRequest.recoveryID}.")
            // propagates the exception back to the caller.
            throw e
        }
    }
}
