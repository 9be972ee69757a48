/*
 * Sends a signed transaction to a counterparty during automatic recovery while keeping that
 * counterparty within a byte quota over a configured time window. The size is checked before the
 * top-level transaction is sent, and again for every transaction, attachment or network-parameters
 * hash the receiver requests while resolving dependencies. verifySizeAndCreateLog reads the bytes
 * already logged for the counterparty in the window and adds the item's size. It throws
 * SizeLimitExceededException if the sum passes the limit, and otherwise writes a recovery log with
 * that size. The configuration and database service are set at the start of call, so
 * verifySizeAndCreateLog must not run before call.
 */
package com.r3.dr.ledgerrecover.app.automatic.flows

import co.paralleluniverse.fibers.Suspendable
import com.r3.dr.ledgerrecover.app.ConfigurationService
import com.r3.dr.ledgerrecover.app.DatabaseService
import com.r3.dr.ledgerrecover.app.RecoveryArtifactType
import com.r3.dr.ledgerrecover.app.RecoveryRequest
import com.r3.dr.ledgerrecover.app.exceptions.SizeLimitExceededException
import net.corda.core.crypto.SecureHash
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.FlowSession
import net.corda.core.flows.SendTransactionFlow
import net.corda.core.internal.FetchDataFlow
import net.corda.core.transactions.SignedTransaction
import org.slf4j.Marker
import org.slf4j.MarkerFactory
import java.time.Duration

class SendTransactionWithLoggingFlow(
        val otherSide: FlowSession,
        val stx: SignedTransaction,
        val recoveryRequest: RecoveryRequest
) : FlowLogic<Unit>() {

    // Initialised at call
    private lateinit var configurationService: ConfigurationService
    private lateinit var timewindowForSize: Duration
    /**
     * Stays 0 until call reads the configured limit.
     */
    private var sizeLimit: Long = 0
    lateinit var databaseService: DatabaseService
    /**
     * Overwritten from the database on every check rather than carried between checks.
     */
    private var totalSize: Long = 0
    val marker: Marker = MarkerFactory.getMarker("SendTransactionWithLoggingFlow")

    @Suspendable
    override fun call() {

        logger.trace(marker, "Attempting to SendWithLogging $stx")

        // Limits are read fresh for each run of this flow, so a configuration change applies to
        // later sends.
        configurationService = serviceHub.cordaService(ConfigurationService::class.java)
        timewindowForSize = configurationService.timewindowForSize
        sizeLimit = configurationService.maximumAllowedSizeInBytes
        databaseService = DatabaseService(serviceHub)

        // Check if size limit of this transaction is already exceeded or not
        val txSize = verifySizeAndCreateLog(stx.tx.id, RecoveryArtifactType.TRANSACTION) {databaseService.getSizeOfTransaction(stx.tx.id)}
        // The size reaching this line has already passed the quota check and been logged.
        logger.info(marker, "Found SignedTransaction of size $txSize.")

        // Create SendTransactionFlow Subflow
        subFlow(object: SendTransactionFlow(otherSide, stx) {
            @Suspendable
            override fun verifyDataRequest(dataRequest: FetchDataFlow.Request.Data) {
                logger.trace("Verifying DataRequest $dataRequest")
                // The base checks run first, so an invalid data request is rejected before any
                // size is checked or logged.
                super.verifyDataRequest(dataRequest)

                // Loop through each requested item and check the size of each item. If it exceeds limit then throw exception.
                dataRequest.hashes.forEach { id ->
                    logger.trace(marker, "Found DataRequest with ID $id, type ${dataRequest.dataType}")

                    // Each hash is checked and logged on its own. If a later hash in the same
                    // request breaches the limit, the logs already written for earlier hashes stay
                    // in place.
                    when(dataRequest.dataType) {
                        FetchDataFlow.DataType.TRANSACTION -> {
                            // Check if the size of requested transaction is overlimit or not
                            val size = verifySizeAndCreateLog(id, RecoveryArtifactType.TRANSACTION) {databaseService.getSizeOfTransaction(id)}
                            logger.trace(marker, "Found Transaction of size $size.")
                        }

                        FetchDataFlow.DataType.ATTACHMENT -> {
                            // Check if the size of requested attachment is overlimit or not
                            val size = verifySizeAndCreateLog(id, RecoveryArtifactType.ATTACHMENT) {databaseService.getSizeOfAttachment(id)}
                            logger.trace(marker, "Found Attachment of size $size.")
                        }

                        FetchDataFlow.DataType.PARAMETERS -> {
                            // Check if the size of requested parameters is overlimit or not
                            val size = verifySizeAndCreateLog(id, RecoveryArtifactType.NETWORK_PARAMETERS) {databaseService.getSizeOfNetworkParameters(id)}
                            logger.trace(marker, "Found NetworkParameters of size $size.")
                        }

                        // DataType is not one of the 3 handled types above, do nothing
                        else -> Unit
                    }
                }
            }
        })
    }

    /**
     * The running total comes from logs already in the database, so each item counts against the
     * quota only after the previous item's log has been written. Example: limit 1000 with 900
     * logged in the window. An item of 100 gives 1000, which is not over the limit, so it is
     * logged. An item of 101 gives 1001, which throws and writes no log.
     */
    @Suspendable
    internal fun verifySizeAndCreateLog(id: SecureHash, artifactType: RecoveryArtifactType, sizeRetriever: (SecureHash) -> Long): Long {
        val counterparty = otherSide.counterparty
        totalSize = databaseService.getSizeOfRecoveryLogsInTimewindow(counterparty,
                false, timewindowForSize)
        // The retriever is given the same id that gets logged, so the logged size always matches
        // the item checked.
        val incrementSize = sizeRetriever(id)
        totalSize += incrementSize

        if (totalSize > sizeLimit) {
            logger.error(marker, "Size of requested $artifactType should not be over the limit. Total size = $totalSize, Size limit = $sizeLimit")
            throw SizeLimitExceededException("Size of requested $artifactType should not be over the limit.")
        }

        databaseService.createRecoveryLog(recoveryRequest, id, artifactType, incrementSize)
        // Returns only this item's size, not the window total.
        return incrementSize
    }
}
