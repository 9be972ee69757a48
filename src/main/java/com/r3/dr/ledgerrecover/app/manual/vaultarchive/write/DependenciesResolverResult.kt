/*
 * Holds the deduplicated attachment and network parameter hashes gathered by
 * TransactionDependenciesResolver.
 */
package com.r3.dr.ledgerrecover.app.manual.vaultarchive.write

import net.corda.core.crypto.SecureHash

data class DependenciesResolverResult(
        val attachmentIds: Set<SecureHash>,
        val networkParametersIds: Set<SecureHash>
)
