/*
 * Collects, for a set of transaction ids, the union of attachment ids and network parameter ids
 * recorded on their ledger graph nodes. Only the listed transactions are looked up, one after
 * another, and their inputs are not followed.
 */
package com.r3.dr.ledgerrecover.app.manual.vaultarchive.write

import com.r3.dr.ledgergraph.services.LedgerGraphService
import com.r3.dr.ledgerrecover.app.manual.vaultarchive.Vault

import java.util.NoSuchElementException

import net.corda.core.crypto.SecureHash

class TransactionDependenciesResolver(val ledgerGraphService: LedgerGraphService, val vault: Vault) {

    fun resolveDependencies(transactionIds: Set<SecureHash>): DependenciesResolverResult {


        val attachmentIds = mutableSetOf<SecureHash>()
        val networkParametersIds = mutableSetOf<SecureHash>()

        for (txId in transactionIds) {

            // A missing node aborts the whole call as VaultExporterException, discarding the ids
            // gathered so far.
            val transactionNode = try {
                ledgerGraphService.getTransactionNode(txId)
            } catch (ex: NoSuchElementException) {
                throw VaultExporterException(ex.message)
            }

            // Network parameters are optional per node, and duplicates across transactions
            // collapse in the sets, so an empty input yields two empty sets.
            if (transactionNode.networkParamId != null) {
                networkParametersIds.add(transactionNode.networkParamId!!)
            }

            for (attachmentId in transactionNode.attachmentIds) {
                attachmentIds.add(attachmentId)
            }


        }

        return DependenciesResolverResult(attachmentIds.toSet(), networkParametersIds.toSet())
    }
}
