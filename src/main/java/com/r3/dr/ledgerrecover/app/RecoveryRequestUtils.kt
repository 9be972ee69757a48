package com.r3.dr.ledgerrecover.app

import com.r3.dr.ledgerrecover.app.exceptions.DatabaseServiceException
import com.r3.dr.ledgerrecover.app.exceptions.ReconciliationStatusDataRetrievalException
import com.r3.dr.ledgersync.app.extensions.deserializeAndGetReconciliationResult
import com.r3.dr.ledgersync.app.persistence.ReconciliationStatusFlags
import com.r3.dr.ledgersync.app.persistence.ReconciliationStatusRepository

import java.util.NoSuchElementException

import net.corda.core.crypto.SecureHash
import net.corda.core.identity.Party
import net.corda.core.node.ServiceHub

/**
 * In order to provide the necessary data for the [AutomaticLedgerRecoverFlow], we will retrieve data from the
 * [ReconciliationStatus] table.
 * To do this, we ensure that the [ReconciliationStatus] table has a lastReconciliationStatus value of
 * [ReconciliationStatusFlags.DIFFERENCES_FOUND].
 * @param counterparty the counterpart to the recovery for which data will be retrieved for.
 * @param serviceHub the node's [serviceHub]
 * @return a set of [SecureHash] associated with the [counterparty] where differences were found.
 * @exception DatabaseServiceException if no reconciliation status could be retrieved for the [counterparty].
 * @exception ReconciliationStatusDataRetrievalException if the flag is not [ReconciliationStatusFlags.DIFFERENCES_FOUND].
 */
fun getDataFromReconciliationStatus(counterparty: Party, serviceHub: ServiceHub): Set<SecureHash> {
    // A NoSuchElementException from getStatus is rethrown as DatabaseServiceException, which is
    // the type AutomaticLedgerRecoverFlow catches. The original message is appended to the new
    // one.
    val status = try {
        ReconciliationStatusRepository(serviceHub).getStatus(counterparty)
    } catch (ex: NoSuchElementException) {
        throw DatabaseServiceException("Unable to retrieve data from the ReconciliationStatus: " +
                ex.message)
    }

    status.apply {
        if (lastReconciliationStatus == ReconciliationStatusFlags.DIFFERENCES_FOUND) {
            // Only DIFFERENCES_FOUND yields data. This return exits
            // getDataFromReconciliationStatus itself, not just the apply block.
            return status.deserializeAndGetReconciliationResult()
        } else {
            // Each non-matching status gets its own guidance for the operator. Any status not
            // listed gets an empty hint but still throws below.
            val solutionMessage = when(lastReconciliationStatus) {
                ReconciliationStatusFlags.DIFFERENCES_NOT_FOUND -> "Given that the ReconciliationStatus is ${ReconciliationStatusFlags.DIFFERENCES_NOT_FOUND}, " +
                        "the transactions may have already been recovered from another counterparty. " +
                        "If issues stemming from missing transaction data continue, schedule another " +
                        "reconciliation with the counterparty in question."
                ReconciliationStatusFlags.IN_PROGRESS  -> "The reconciliation is still in progress. Please wait for it to complete. " +
                        "If the process is taking a long time, consult the node logs and consider " +
                        "contacting to the node operator of the counterparty with which you wish to recover."
                ReconciliationStatusFlags.FAILED -> "The reconciliation process has failed. " +
                        "Consult the node logs and schedule another reconciliation with the counterparty: $counterparty in order to continue."
                ReconciliationStatusFlags.STOPPED -> "The reconciliation process was manually stopped. " +
                        "Reschedule a reconciliation with the counterparty: $counterparty in order to continue."
                else -> ""
            }
            throw ReconciliationStatusDataRetrievalException("The retrieved reconciliation " +
                    "status: $lastReconciliationStatus with counterparty: $counterparty " +
                    "indicates Recovery may not be initiated." +
                    "The lastReconciliationStatus must be ${ReconciliationStatusFlags.DIFFERENCES_FOUND}\n" +
                    "$solutionMessage")
        }
    }
}
