/*
 * Copies a set of ledger transactions out of a Vault into a VaultArchiveWriter, together with the
 * attachments and network parameters they depend on. exportTransactions first asks
 * TransactionDependenciesResolver for the attachment and network-parameter ids. It then checks
 * that their combined size fits the writer's free space before writing anything. Writing happens
 * inside the writer's use block in a fixed order: transactions, then attachments, then network
 * parameters. Any exception along the way, including one from resolution or the space check,
 * triggers the writer's onFailure and is rethrown to the caller.
 */
package com.r3.dr.ledgerrecover.app.manual.vaultarchive.write

import co.paralleluniverse.fibers.Suspendable
import com.r3.dr.ledgergraph.services.LedgerGraphService
import com.r3.dr.ledgerrecover.app.ConfigurationService
import com.r3.dr.ledgerrecover.app.manual.vaultarchive.Vault
import com.r3.dr.ledgerrecover.app.manual.vaultarchive.VaultArchiveWriter
import net.corda.core.crypto.SecureHash
import net.corda.core.internal.sumByLong
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import java.util.concurrent.atomic.AtomicInteger

/**
 * Exports vault transactions, attachments and network parameters through a [VaultArchiveWriter]
 */
class VaultArchiveExporter(private val ledgerGraphService: LedgerGraphService, private val vault: Vault, private val transactionsBatchSize: Int = ConfigurationService.DEFAULT_MANUAL_EXPORT_TRANSACTIONS_BATCH_SIZE) {

    companion object {
        val logger: Logger = LogManager.getLogger()
        /**
         * Progress is logged once every this many items, so transactions are reported at 100, 200
         * and so on.
         */
        private const val LOGGING_CHUNK_SIZE = 100
    }

    /**
     *
     * @param transactionIds all ids of transactions which should be exported, this set must include the dependencies
     * @param vaultArchiveWriter The writer to write the data to a file
     */
    @Suspendable
    fun exportTransactions(transactionIds: Set<SecureHash>, vaultArchiveWriter: VaultArchiveWriter) {
        try {
            // Only the attachment and network-parameter ids from the result are used, because
            // transactionIds is expected to already contain the dependent transactions.
            val dependenciesResolver = TransactionDependenciesResolver(ledgerGraphService, vault)
            val dependencyResolutionResult = dependenciesResolver.resolveDependencies(transactionIds)
            // This runs before the writer is used, so an oversized export fails without writing
            // any data.
            verifyAvailableDiskSpace(transactionIds, dependencyResolutionResult, vaultArchiveWriter)
            logger.info("Transactions dependencies have been resolved, starting export")
            // This counter is atomic because the parallel streams below increment it from several
            // threads at once.
            val txInd = AtomicInteger()
            vaultArchiveWriter.use {
                // Transactions are fetched in chunks of transactionsBatchSize, and each chunk is
                // written in parallel by the stream's forEach.
                transactionIds
                        .chunked(transactionsBatchSize)
                        .mapIndexed { index, txsChunk ->
                            logger.info("Processing a chunk $index of ${txsChunk.size}")
                            // mapIndexed on a list is eager, so every chunk is fetched and
                            // size-checked before the forEach writes any transaction, and a single
                            // missing id aborts the export before the first write.
                            val txs = vault.getSerializedTransactions(txsChunk)
                            if (txs.size != txsChunk.size) {
                                throw VaultExporterException("Some of the transactions are missing from the vault")
                            }
                            txs
                        }
                        .forEach({ txs ->
                            txs.toList().parallelStream()
                                    .forEach({ (id, bytes) ->
                                        vaultArchiveWriter.writeTransaction(id, bytes)
                                        val exported = txInd.incrementAndGet()
                                        if (exported % LOGGING_CHUNK_SIZE == 0) {
                                            logger.info("Exported $exported transactions")
                                        }
                                    })
                        })
                logger.info("${transactionIds.size} transactions have been exported.")
                // Attachments and network parameters are written one at a time, in the order the
                // resolver returned them.
                for ((index, attachmentId) in dependencyResolutionResult.attachmentIds.withIndex()) {
                    // A null from the vault means the id is absent, which aborts the whole export.
                    val attachment = vault.getSerializedAttachment(attachmentId)
                            ?: throw VaultExporterException("Attachment with id $attachmentId does not exist in the vault")
                    vaultArchiveWriter.writeAttachment(attachmentId, attachment)
                    if (index % LOGGING_CHUNK_SIZE == 0) {
                        logger.info("Exported $index attachments")
                    }
                }
                logger.info("${dependencyResolutionResult.attachmentIds.size} attachments have been exported.")
                for ((index, networkParamsId) in dependencyResolutionResult.networkParametersIds.withIndex()) {
                    val networkParameters = vault.getSerializedNetworkParameters(networkParamsId)
                            ?: throw VaultExporterException("NetworkParameters with id $networkParamsId does not exist in the vault")
                    vaultArchiveWriter.writeNetworkParameters(networkParamsId, networkParameters)
                    if (index % LOGGING_CHUNK_SIZE == 0) {
                        logger.info("Exported $index network parameters")
                    }
                }
                logger.info("${dependencyResolutionResult.networkParametersIds.size} network parameters have been exported.")
                logger.info("Export has been completed successfully.")

            }
        } catch (ex: Exception) {
            logger.error("Vault export has failed. Rolling back the changes.", ex)
            // By this point use has already closed the writer, and onFailure lets it undo partial
            // output before the exception propagates.
            vaultArchiveWriter.onFailure()
            throw ex
        }
    }

    /**
     * Estimates the archive size from the sizes the vault reports. For example, transactions
     * totalling 300 bytes, attachments 200 and parameters 0 need 500, so 400 free bytes throws
     * VaultExporterException.
     */
    private fun verifyAvailableDiskSpace(transactionIds: Set<SecureHash>, dependencyResolutionResult: DependenciesResolverResult, vaultArchiveWriter: VaultArchiveWriter) {
        val availableSize = vaultArchiveWriter.getAvailableSpace()
        var totalSize = 0L
        totalSize += transactionIds.sumByLong { vault.getTransactionSize(it) }
        totalSize += dependencyResolutionResult.attachmentIds.sumByLong { vault.getAttachmentSize(it) }
        totalSize += dependencyResolutionResult.networkParametersIds.sumByLong { vault.getNetworkParametersSize(it) }
        if (totalSize > availableSize) {
            throw VaultExporterException("There is not enough of disk space available. Required=$totalSize, available=$availableSize")
        }
    }
}
