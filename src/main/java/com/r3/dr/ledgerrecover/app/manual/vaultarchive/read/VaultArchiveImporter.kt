package com.r3.dr.ledgerrecover.app.manual.vaultarchive.read

import co.paralleluniverse.fibers.Suspendable
import com.r3.dr.common.persistence.ContentFlusher
import com.r3.dr.common.persistence.FlowSleepFlusher
import com.r3.dr.ledgerrecover.app.manual.vaultarchive.Vault
import com.r3.dr.ledgerrecover.app.manual.vaultarchive.VaultArchiveReader
import net.corda.core.crypto.SecureHash
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import java.util.Stack

/**
 *  A class responsible for performing an actual import of the vault in the vault archive format
 */
class VaultArchiveImporter(
        private val vault: Vault,
        private val vaultArchiveReader: VaultArchiveReader,
        /** When we want to import big vaults it might be problematic to create a single huge database transaction
         *  Therefore we can perform commits after every [numberOfTransactionsToCommitAfter] transactions have been imported */
        private val numberOfTransactionsToCommitAfter: Int = -1,
        private val contentFlusher: ContentFlusher = FlowSleepFlusher()
) {

    companion object {
        private val logger: Logger = LogManager.getLogger()
        private const val LOGGING_CHUNK_SIZE = 100
    }

    /**
     * These counters live as long as the instance, not one verifyAndImport call. Log lines and
     * commit points count across all roots.
     */
    private var importedTransactions = 0
    private var importedAttachments = 0
    private var importedNetworkParameters = 0

    /**
     *  Verifies all transactions to-be-imported are self consistent, attachments they mention and networkParameters exist
     *   and imports them into the wrapped [Vault]
     */
    @Suspendable
    @Throws(VaultArchiveImporterException::class)
    fun verifyAndImport() {

        val transactionIds = vaultArchiveReader.getAllTransactionIds()

        logger.info("Found ${transactionIds.size} transactions to import")

        val transactionNodes = mutableMapOf<SecureHash, VaultArchiveNode>()

        //  Extract metadata about the transactions
        transactionIds.withIndex().forEach { (ind, txId) ->
            vaultArchiveReader.readTransaction(txId)?.let { stx ->
                require(txId == stx.id) { throw CorruptedArchiveException("Transaction id $txId doesn't match the contents") }
                // Metadata for the whole archive is held in memory before any import starts.
                transactionNodes[stx.id] = VaultArchiveNode.from(stx)
                if ((ind + 1) % LOGGING_CHUNK_SIZE == 0) {
                    logger.info("Extracted metadata for ${ind + 1} transactions")
                }
            } ?: throw MissingArtifactsException(missingTransactions = setOf(txId))
        }

        // This can include ids absent from the archive. Those only fail later if the vault lacks
        // them too.
        val allPreviousTransactionIds = transactionNodes.values.flatMap { it.inputTransactions }.toSet()

        //  Find those transactions which are not inputs to any other transactions i.e. end of the dependency trees
        val treeRoots = transactionIds - allPreviousTransactionIds

        // If every archived transaction is an input of another, there are no roots and nothing is
        // imported.
        logger.info("Identified ${treeRoots.size} roots to perform import from")

        for ((index, rootSecureHash) in treeRoots.withIndex()) {
            // Every id in transactionIds has a node, because the loop above either stored it or
            // threw.
            verifyAndPersistTransaction(transactionNodes[rootSecureHash]!!, transactionNodes)
            logger.info("Processed ${index + 1} roots")
        }
    }

    /** This function implements post-order traversal of the transaction tree which doesn't use recursion
     *  therefore not limited by the stack size of the thread */
    @Suspendable
    private fun verifyAndPersistTransaction(root: VaultArchiveNode, transactionNodes: Map<SecureHash, VaultArchiveNode>) {

        //   In order to traverse the tree we use DFS - we first go as deep as we can and only then we look at the siblings etc
        //   DFS could be used as well to find the target node in the tree
        val stack = Stack<VaultArchiveNode>()
        stack.add(root)

        while (stack.isNotEmpty()) {

            // The node is peeked, not popped, and stays until all its inputs are in the vault.
            val node = stack.peek()

            var allAncestorsVisited = true
            node.inputTransactions.forEach {
                //  Here we can stop traversal if we see that the transaction already exists in our vault
                //  Once that happens we don't need to traverse any deeper
                if (!vault.hasTransaction(it)) {
                    val previous = transactionNodes[it]
                    if (previous != null) {
                        stack.add(previous)
                        val currentStackSize = stack.size
                        if (currentStackSize % LOGGING_CHUNK_SIZE == 0) {
                            logger.info("Current stack size is $currentStackSize")
                        }
                        allAncestorsVisited = false
                    } else {
                        // The import aborts here. Transactions already imported, and possibly
                        // flushed, stay in the vault.
                        throw MissingArtifactsException(missingTransactions = setOf(it))
                    }
                }
            }

            // The node is revisited once the ancestors pushed above have been imported and popped.
            if (!allAncestorsVisited) {
                continue
            }

            //  Once we reach this bit, we are sure all the ancestors of the current node have been processed
            stack.pop()
            // A node pushed twice, as an input of two nodes on the stack, is imported at its first pop only.
            if (vault.hasTransaction(node.id)) {
                continue
            }

            // Both checks run before anything for this node is written, so a missing artifact
            // aborts before its attachments are imported.
            verifyThatAllAttachmentsExist(node)

            verifyThatNetworkParametersExist(node)

            importTransactionWithDependencies(node)
            //  After that the top of the stack will contain the parent of the now importable node
        }
    }

    private fun verifyThatAllAttachmentsExist(root: VaultArchiveNode) {
        // Verify if all attachments exist
        for (attachmentId in root.attachmentIds) {
            // The artifact may come from either the vault or the archive.
            if (!vault.hasAttachment(attachmentId) && !vaultArchiveReader.hasAttachment(attachmentId)) {
                throw MissingArtifactsException(missingAttachments = setOf(attachmentId))
            }
        }
    }

    private fun verifyThatNetworkParametersExist(root: VaultArchiveNode) {
        // A node without network parameters needs no check.
        root.networkParameters?.let {
            if (!vault.hasNetworkParameters(it) && !vaultArchiveReader.hasNetworkParameters(it)) {
                throw MissingArtifactsException(missingNetworkParameters = setOf(it))
            }
        }
    }


    @Suspendable
    private fun importTransactionWithDependencies(root: VaultArchiveNode) {
        //  Import all attachments
        for (attachmentId in root.attachmentIds) {
            // Attachments already in the vault are skipped, so one shared by many transactions is
            // imported once.
            if (!vault.hasAttachment(attachmentId)) {
                val attachmentBytes = vaultArchiveReader.readAttachment(attachmentId) ?: throw MissingArtifactsException(missingAttachments = setOf(attachmentId))
                val importedAttachmentId = vault.importAttachment(attachmentBytes)
                // The vault derives the id from the bytes. On mismatch the attachment has already
                // been imported when this throws.
                if (importedAttachmentId != attachmentId) throw CorruptedArchiveException("Id of the attachment $attachmentId doesn't match it's contents!")
                importedAttachments++
                if (importedAttachments % LOGGING_CHUNK_SIZE == 0) {
                    logger.info("Imported $importedAttachments attachments")
                }
            }
        }

        // Import network parameters if present
        root.networkParameters?.let { networkParametersId ->
            if (!vault.hasNetworkParameters(networkParametersId)) {
                vaultArchiveReader.readNetworkParameters(networkParametersId)?.let { networkParametersArtifact ->
                    if (networkParametersArtifact.id != networkParametersId) {
                        throw CorruptedArchiveException("Id of network parameters $networkParametersId doesn't match its contents")
                    }
                    vault.importNetworkParameters(
                            networkParametersArtifact
                    )
                    importedNetworkParameters++
                    if (importedNetworkParameters % LOGGING_CHUNK_SIZE == 0) {
                        logger.info("Imported $importedNetworkParameters network parameters")
                    }
                } ?: throw MissingArtifactsException(missingNetworkParameters = setOf(networkParametersId))
            }
        }

        // Verify that transaction is self consistent
        val stx = vaultArchiveReader.readTransaction(root.id) ?: throw MissingArtifactsException(missingTransactions = setOf(root.id))
        // This runs after the node's inputs, attachments and network parameters are in the vault.
        vault.verifyTransaction(stx)
        // Import transaction
        vault.importTransaction(stx)
        importedTransactions++
        if (importedTransactions % LOGGING_CHUNK_SIZE == 0) {
            logger.info("Imported $importedTransactions transactions")
        }
        // A non-positive value, including the default of -1, disables periodic flushes. With 500,
        // a flush follows the 500th, 1000th, and later multiples of 500.
        if (numberOfTransactionsToCommitAfter > 0) {
            if (importedTransactions % numberOfTransactionsToCommitAfter == 0) {
                logger.info("Performing DB commit after $importedTransactions transactions have been imported")
                contentFlusher.flush()
            }
        }
    }

}
