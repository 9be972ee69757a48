/*
 * Reports artifacts an import needs but cannot find, grouped by kind. Each set defaults to empty,
 * and the message never changes.
 */
package com.r3.dr.ledgerrecover.app.manual.vaultarchive.read

import net.corda.core.crypto.SecureHash

data class MissingArtifactsException(
        val missingTransactions: Set<SecureHash> = emptySet(),
        val missingAttachments: Set<SecureHash> = emptySet(),
        val missingNetworkParameters: Set<SecureHash> = emptySet()
) : VaultArchiveImporterException(
        "Recovery archive is not consistent with the vault"
)
