package com.r3.dr.ledgerrecover.app.verifier

import co.paralleluniverse.fibers.Suspendable

import com.r3.dr.ledgergraph.graph.TransactionNode
import com.r3.dr.ledgergraph.services.LedgerGraphService

import java.util.NoSuchElementException

import net.corda.core.crypto.SecureHash
import net.corda.core.identity.Party

class RecoveryRequestVerifier(private val ledgerGraphService: LedgerGraphService) {

    @Suspendable
    fun verifyRequest(ourIdentity: Party, counterParty: Party, requestedTxIds: Set<SecureHash>) {
        // Every requested ID must resolve in the ledger graph; an unknown ID aborts the whole
        // request with the lookup's message.
        val transactionsToRecoverGraph = requestedTxIds.map { txId ->
            try {
                ledgerGraphService.getTransactionNode(txId)
            } catch (e: NoSuchElementException) {
                throw RecoveryRequestVerificationException(e.message)
            }
        }
        // Only roots, the requested transactions no other requested one uses as input, are
        // checked: requesting A and B where A is an input of B checks B alone.
        val invalidTransactions = findInvalidTransactions(transactionsToRecoverGraph, counterParty, ourIdentity)
        if (invalidTransactions.isNotEmpty()) {
            throw RecoveryRequestVerificationException("The requester should not have access to TXs with IDs: ${invalidTransactions.map { it.txId }}")
        }
    }

    companion object {

        /**
         * Returns the root [TransactionNode]s that do not have both given [Party]s as participants; the requester
         * should have no access to these.
         */
        fun findInvalidTransactions(listOfNodes: List<TransactionNode>, counterParty: Party, ourIdentity: Party): List<TransactionNode> {
            // An empty request is rejected rather than reported as having nothing invalid.
            if (listOfNodes.isEmpty()) {
                throw RecoveryRequestVerificationException("There are no transactions to verify")
            }

            /**
             * Take all TX Input Hashes to find roots of the graphs.
             */
            val inputTransactions = listOfNodes.flatMap { it.inputTxIds }.toSet()

            /**
             * The roots are all transactions which are not being inputs to other transactions.
             */
            val rootTransactions = listOfNodes.filter { !inputTransactions.contains(it.txId) }.toSet()

            /**
             * Keep the root transactions that do not contain both parties.
             */
            return rootTransactions.filterNot { it.participants.contains(counterParty) && it.participants.contains(ourIdentity) }
        }
    }
}
