/*
 * Receives one transaction and its dependencies from a counterparty during automatic recovery,
 * recording only relevant states and checking sufficient signatures. A transaction is accepted
 * only if its id is in the recovery request's list of requested ids. It then passes the standard
 * ReceiveTransactionFlow checks and is logged as a recovery artifact of size 0. If the
 * counterparty's flow ends unexpectedly, the error is logged and null is returned, so callers must
 * handle a null result.
 */
package com.r3.dr.ledgerrecover.app.automatic.flows

import co.paralleluniverse.fibers.Suspendable
import com.r3.dr.ledgerrecover.app.RecoveryArtifactType
import com.r3.dr.ledgerrecover.app.DatabaseService
import com.r3.dr.ledgerrecover.app.RecoveryRequest
import com.r3.dr.ledgerrecover.app.exceptions.AutomaticRecoveryException
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.FlowSession
import net.corda.core.flows.ReceiveTransactionFlow
import net.corda.core.flows.UnexpectedFlowEndException
import net.corda.core.node.StatesToRecord
import net.corda.core.transactions.SignedTransaction
import org.slf4j.MarkerFactory

class ReceiveTransactionWithLoggingFlow(
        val session: FlowSession,
        val recoveryRequest: RecoveryRequest
) : FlowLogic<SignedTransaction?>() {

    @Suspendable
    override fun call(): SignedTransaction? {

        val marker = MarkerFactory.getMarker("ReceiveTransactionWithLoggingFlow")
        logger.trace(marker, "Attempting to ReceiveWithLogging.")

        // Only UnexpectedFlowEndException is caught. The AutomaticRecoveryException from the id
        // check and any failure from the base checks reach the caller.
        return try {
            // Create Subflow
            subFlow(object : ReceiveTransactionFlow(session, true, StatesToRecord.ONLY_RELEVANT) {

                // Only accept transactions that were requested and log each one that is received
                @Suspendable
                override fun checkBeforeRecording(stx: SignedTransaction) {

                    logger.trace(marker, "Checking transaction ${stx.tx.id}.")

                    // Check whether requested transactionId list contains received SignedTransaction.
                    // If not then throw an AutomaticRecoveryException.
                    if(!recoveryRequest.deserializedTransactionIDs.contains(stx.tx.id)) {
                        // The error is logged here as well as thrown, so the rejected transaction
                        // shows up in this flow's log output.
                        logger.error(marker, "Received Transaction is not an element of the list of requested Transactions.")
                        throw AutomaticRecoveryException(
                                "Received Transaction is not an element of the list of requested Transactions."
                        )
                    }

                    // The id check runs before the base checks, so an unrequested transaction is
                    // rejected without being verified. The log is written only after super
                    // returns, so a transaction that fails verification leaves no recovery log.
                    super.checkBeforeRecording(stx)

                    // Create recovery log
                    // The receiving side always logs the transaction with size 0.
                    val databaseService = DatabaseService(serviceHub)
                    // checkBeforeRecording runs before ReceiveTransactionFlow records the
                    // transaction, so this log exists even if the later recording step fails.
                    databaseService.createRecoveryLog(recoveryRequest, stx.tx.id, RecoveryArtifactType.TRANSACTION, 0L)
                }
            })
        } catch(ex: UnexpectedFlowEndException) {
            logger.error(marker, "Encountered error while receiving a transaction. Skipping it for now. ($ex)", ex)
            // A null result means the transaction was skipped rather than recovered. No recovery
            // log was created for it unless the failure came after checkBeforeRecording.
            null
        }
    }
}
