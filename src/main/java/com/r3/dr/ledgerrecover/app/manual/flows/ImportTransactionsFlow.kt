package com.r3.dr.ledgerrecover.app.manual.flows

import co.paralleluniverse.fibers.Suspendable

import com.r3.dr.ledgerrecover.app.ConfigurationService
import com.r3.dr.ledgerrecover.app.DatabaseService
import com.r3.dr.ledgerrecover.app.RecoveryStatusFlag
import com.r3.dr.ledgerrecover.app.exceptions.ManualRecoveryException
import com.r3.dr.ledgerrecover.app.manual.vaultarchive.ServiceHubVault
import com.r3.dr.ledgerrecover.app.manual.vaultarchive.read.FileSystemVaultArchiveReader
import com.r3.dr.ledgerrecover.app.manual.vaultarchive.read.VaultArchiveImporter
import com.r3.dr.ledgerrecover.app.resolveTildeToHomeDir
import com.r3.dr.ledgersync.app.flows.RefreshReconciliationStatusesFlow

import java.io.File
import java.util.UUID

import net.corda.core.flows.FlowLogic
import net.corda.core.flows.StartableByRPC

import org.slf4j.MarkerFactory

/**
 * The [ImportTransactionsFlow] handles the importing of a vault archive into vault.
 * @property requestId UUID identifying a recovery request
 * @property path Directory containing the vault archive, which is named after [requestId]. A leading ~ is resolved
 * to the home directory. The vault archive should contain the same transaction ids as the recovery request
 * @constructor Create an instance of [ImportTransactionsFlow]
 * @return Nothing
 * @throws ManualRecoveryException if the recovery request doesn't exist or isn't eligible for import, or if the
 * contents of the vault archive don't match the recovery request
 */
@StartableByRPC
open class ImportTransactionsFlow(private val requestId: String, private val path: String) : FlowLogic<Unit>() {
    @Suspendable
    override fun call() {
        val marker = MarkerFactory.getMarker(this::class.java.simpleName)

        val databaseService = DatabaseService(serviceHub)
        // A malformed requestId throws IllegalArgumentException here, before any database lookup.
        val recoveryId = UUID.fromString(requestId)
        val recoveryRequest = databaseService.getRecoveryRequest(recoveryId) ?:
                throw ManualRecoveryException("Recovery request $requestId has not been found")

        if (!recoveryRequest.isRequester) throw ManualRecoveryException("We have to be a requester")

        if (!recoveryRequest.isManual) throw ManualRecoveryException("The recovery request has to be manual")

        // Only REQUESTED qualifies, so a request that has already been completed or failed cannot
        // be imported again.
        if (recoveryRequest.recoveryStatusFlag != RecoveryStatusFlag.REQUESTED)
            throw ManualRecoveryException("The recovery request has to be in REQUESTED status")

        // The archive is the entry named exactly after requestId inside the given directory.
        val vaultArchiveFile = File(path.resolveTildeToHomeDir(), requestId)
        val reader = FileSystemVaultArchiveReader(vaultArchiveFile)
        // The archive must hold exactly the requested ids, with none extra and none missing, and
        // this is checked before anything is written to the vault.
        if (reader.getAllTransactionIds() != recoveryRequest.deserializedTransactionIDs) {
            throw ManualRecoveryException("Contents of the vault archive don't match the recovery request")
        }

        logger.info(marker, "Starting vault import from $vaultArchiveFile")
        // Get max number of transactions that should be committed in the batch
        val config = serviceHub.cordaService(ConfigurationService::class.java)
        val batchSize = config.manualImportNumberOfTransactionsToCommitAfter
        // Transactions are committed in batches of batchSize from the configuration rather than
        // all in one commit.
        val importer = VaultArchiveImporter(ServiceHubVault(serviceHub), reader, batchSize)
        try {
            importer.verifyAndImport()
            logger.info(marker, "Vault archive for request $requestId has been successfully imported")
            // Completion is recorded only after verifyAndImport returns without throwing.
            subFlow(CompleteManualRecoveryFlow(requestId))
            logger.info(marker, "Recovery request $requestId has been marked as completed")
        } catch (ex: Exception) {
            // Logged and rethrown, so the flow still fails and neither completion nor the
            // reconciliation refresh runs.
            logger.warn(marker, "Error while importing archive for manual recovery request $requestId", ex)
            throw ex
        }

        subFlow(RefreshReconciliationStatusesFlow())
    }
}
