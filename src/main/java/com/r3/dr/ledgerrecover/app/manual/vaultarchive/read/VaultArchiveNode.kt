/*
 * Reduces a signed transaction to its id plus the distinct attachment ids, input transaction
 * hashes and optional network parameters hash it refers to.
 */
package com.r3.dr.ledgerrecover.app.manual.vaultarchive.read

import net.corda.core.crypto.SecureHash
import net.corda.core.transactions.SignedTransaction

data class VaultArchiveNode(val id: SecureHash,
                            val attachmentIds: Set<SecureHash>,
                            val inputTransactions: Set<SecureHash>,
                            val networkParameters: SecureHash?) {
    companion object {

        /**
         * Inputs spending several outputs of one transaction collapse to one hash through toSet;
         * networkParameters stays null when the transaction carries no hash.
         */
        fun from(tx: SignedTransaction): VaultArchiveNode {

            return VaultArchiveNode(tx.id, tx.tx.attachments.toSet(), tx.tx.inputs.map { it.txhash }.toSet(), tx.networkParametersHash)
        }
    }
}
