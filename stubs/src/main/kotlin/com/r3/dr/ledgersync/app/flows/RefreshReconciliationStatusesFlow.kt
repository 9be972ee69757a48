// Replacement for the sibling ledger sync library's reconciliation: compares this node's ledger with every other node's.
package com.r3.dr.ledgersync.app.flows

import co.paralleluniverse.fibers.Suspendable
import com.r3.dr.common.persistence.NodeDatabaseRepository
import com.r3.dr.ledgergraph.services.LedgerGraphService
import com.r3.dr.ledgersync.app.persistence.ReconciliationStatus
import com.r3.dr.ledgersync.app.persistence.ReconciliationStatusFlags
import com.r3.dr.ledgersync.app.persistence.ReconciliationStatusRepository
import net.corda.core.crypto.SecureHash
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.FlowSession
import net.corda.core.flows.InitiatedBy
import net.corda.core.flows.InitiatingFlow
import net.corda.core.flows.StartableByRPC
import net.corda.core.serialization.serialize
import net.corda.core.utilities.unwrap

/**
 * Reconciles this node with every other node of the network: each sends the ids of the transactions it holds in which
 * both take part, and the status with it becomes DIFFERENCES_FOUND with those this node lacks, or DIFFERENCES_NOT_FOUND.
 */
@InitiatingFlow
@StartableByRPC
class RefreshReconciliationStatusesFlow : FlowLogic<Unit>() {
    @Suspendable
    override fun call() {
        val repository = NodeDatabaseRepository(serviceHub)
        val counterparties = serviceHub.networkMapCache.allNodes.flatMap { it.legalIdentities } - ourIdentity
        for (party in counterparties) {
            val missing = initiateFlow(party).receive<Set<SecureHash>>().unwrap { ids -> ids.filterNot(repository::hasTransaction).toSet() }
            val flag = if (missing.isEmpty()) ReconciliationStatusFlags.DIFFERENCES_NOT_FOUND else ReconciliationStatusFlags.DIFFERENCES_FOUND
            ReconciliationStatusRepository(serviceHub).saveStatus(ReconciliationStatus(party.name.toString(), flag, missing.serialize().bytes))
        }
    }
}

/**
 * Sends the ids of the transactions this node holds in which both it and the counterparty take part.
 */
@InitiatedBy(RefreshReconciliationStatusesFlow::class)
class RefreshReconciliationStatusesFlowResponder(private val session: FlowSession) : FlowLogic<Unit>() {
    @Suspendable
    override fun call() {
        val ledgerGraph = serviceHub.cordaService(LedgerGraphService::class.java)
        val held = serviceHub.withEntityManager {
            createQuery("select txId from DBTransactionStorage\$DBTransaction", String::class.java).resultList
        }.map(SecureHash::parse)
        session.send(held.filter { ledgerGraph.getTransactionNode(it).participants.containsAll(listOf(ourIdentity, session.counterparty)) }.toSet())
    }
}
