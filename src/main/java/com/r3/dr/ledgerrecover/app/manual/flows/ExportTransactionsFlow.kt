/*
 * Exports the transactions named in a manual recovery request to the filesystem, for the side that
 * received the request rather than the side that made it. The request must exist, be manual and be
 * in REQUESTED status. Its transaction ids are then checked by verifyRequest against the ledger
 * graph, and VaultArchiveExporter writes them in batches through a FilesystemVaultArchiveWriter.
 * Only after the export returns is CompleteManualRecoveryFlow run as a subflow to close the
 * request.
 */
package com.r3.dr.ledgerrecover.app.manual.flows

import co.paralleluniverse.fibers.Suspendable

import com.r3.dr.ledgergraph.services.LedgerGraphService
import com.r3.dr.ledgerrecover.app.ConfigurationService
import com.r3.dr.ledgerrecover.app.DatabaseService
import com.r3.dr.ledgerrecover.app.RecoveryRequest
import com.r3.dr.ledgerrecover.app.RecoveryStatusFlag
import com.r3.dr.ledgerrecover.app.exceptions.ManualRecoveryException
import com.r3.dr.ledgerrecover.app.manual.vaultarchive.ServiceHubVault
import com.r3.dr.ledgerrecover.app.manual.vaultarchive.ServicesHubInfoProvider
import com.r3.dr.ledgerrecover.app.manual.vaultarchive.write.FilesystemVaultArchiveWriter
import com.r3.dr.ledgerrecover.app.manual.vaultarchive.write.VaultArchiveExporter
import com.r3.dr.ledgerrecover.app.resolveTildeToHomeDir
import com.r3.dr.ledgerrecover.app.verifier.RecoveryRequestVerificationException
import com.r3.dr.ledgerrecover.app.verifier.RecoveryRequestVerifier

import java.io.File
import java.util.UUID

import net.corda.core.flows.FlowLogic
import net.corda.core.flows.StartableByRPC

import org.slf4j.MarkerFactory

/**
 * The class is open and verifyRequest is protected open, so a subclass can replace the
 * verification step while keeping the checks and the export in call.
 */
@StartableByRPC
open class ExportTransactionsFlow(private val requestId: String,
                                  private val path: String) : FlowLogic<Unit>() {

    @Suspendable
    override fun call() {
        val marker = MarkerFactory.getMarker(this::class.simpleName)
        val databaseService = DatabaseService(serviceHub)
        val ledgerGraphService = serviceHub.cordaService(LedgerGraphService::class.java)
        val uuidRequestID = UUID.fromString(requestId)
        val recoveryRequest = databaseService.getRecoveryRequest(uuidRequestID)
                ?: throw ManualRecoveryException("Recovery request $requestId has not been found")

        // These three checks run before any verification or writing, so a rejected request leaves
        // no files behind.
        if (recoveryRequest.isRequester) {
            throw ManualRecoveryException("We should not be a requester")
        }
        if (!recoveryRequest.isManual) {
            throw ManualRecoveryException("The recovery request has to be manual")
        }
        if (recoveryRequest.recoveryStatusFlag != RecoveryStatusFlag.REQUESTED) {
            throw ManualRecoveryException("The recovery request has to be in REQUESTED status")
        }

        val transactionIdsToExport = recoveryRequest.deserializedTransactionIDs

        // Only RecoveryRequestVerificationException is caught, logged as a warning and rethrown.
        // Any other failure from the export or the completion propagates without this log line.
        try {
            verifyRequest(recoveryRequest, ledgerGraphService)

            // The archive goes into a child directory named after the request id. For example, a
            // resolved path of /data/exports and a requestId of r1 give /data/exports/r1.
            val exportPath = File(path.resolveTildeToHomeDir(), requestId)
            logger.info(marker, "Export request ${recoveryRequest.recoveryID} has been verified. Starting export to $exportPath")
            val configuration = serviceHub.cordaService(ConfigurationService::class.java)
            VaultArchiveExporter(ledgerGraphService, ServiceHubVault(serviceHub), configuration.manualExportTransactionsBatchSize).exportTransactions(transactionIdsToExport, FilesystemVaultArchiveWriter(recoveryRequest.recoveryID.toString(), exportPath, ServicesHubInfoProvider(serviceHub)))
            logger.info(marker, "Vault archive for request $requestId has been successfully exported to $exportPath")
            // If the export throws, this line is never reached and the request keeps its REQUESTED
            // status. The subflow repeats the lookup and its own current and manual checks.
            subFlow(CompleteManualRecoveryFlow(requestId))
            logger.info(marker, "Manual request $recoveryRequest has been marked as completed")
        } catch (ex: RecoveryRequestVerificationException) {
            logger.warn(marker, "Error while exporting archive for manual recovery request $requestId", ex)
            throw ex
        }
    }

    /**
     * Passes our identity, the counterparty from the request and its transaction ids to a new
     * RecoveryRequestVerifier.
     */
    protected open fun verifyRequest(recoveryRequest: RecoveryRequest, ledgerGraph: LedgerGraphService) {
        RecoveryRequestVerifier(ledgerGraph).verifyRequest(ourIdentity, recoveryRequest.party, recoveryRequest.deserializedTransactionIDs)
    }

}
