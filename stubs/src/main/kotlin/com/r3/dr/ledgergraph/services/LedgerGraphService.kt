// Replacement for the sibling ledger graph library's service: the graph of the transactions this node holds.
package com.r3.dr.ledgergraph.services

import com.r3.dr.ledgergraph.graph.TransactionNode
import net.corda.core.crypto.SecureHash
import net.corda.core.node.AppServiceHub
import net.corda.core.node.services.CordaService
import net.corda.core.serialization.SingletonSerializeAsToken

/**
 * Looks transactions up in the ledger graph of this node.
 */
@CordaService
class LedgerGraphService(private val serviceHub: AppServiceHub) : SingletonSerializeAsToken() {

    /**
     * @throws NoSuchElementException naming [txId] when this node does not hold the transaction.
     */
    fun getTransactionNode(txId: SecureHash): TransactionNode {
        val transactions = serviceHub.validatedTransactions
        val tx = (transactions.getTransaction(txId) ?: throw NoSuchElementException("Transaction $txId is not in the ledger graph")).tx
        val consumed = tx.inputs.mapNotNull { transactions.getTransaction(it.txhash)?.tx?.outputs?.getOrNull(it.index) }
        return TransactionNode(txId, tx.inputs.map { it.txhash }.toSet(), (tx.outputs + consumed).flatMap { it.participants }.toSet(),
                tx.networkParametersHash, tx.attachments.toSet())
    }
}
