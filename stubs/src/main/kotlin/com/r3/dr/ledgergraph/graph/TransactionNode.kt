// Replacement for the sibling ledger graph library's node: a transaction and what it links to.
package com.r3.dr.ledgergraph.graph

import net.corda.core.crypto.SecureHash
import net.corda.core.identity.Party

/**
 * A transaction in the ledger graph: its inputs' transactions, the participants of the states it creates and consumes,
 * its network parameters and its attachments.
 */
data class TransactionNode(
        val txId: SecureHash,
        val inputTxIds: Set<SecureHash>,
        val participants: Set<Party>,
        val networkParamId: SecureHash?,
        val attachmentIds: Set<SecureHash>
)
