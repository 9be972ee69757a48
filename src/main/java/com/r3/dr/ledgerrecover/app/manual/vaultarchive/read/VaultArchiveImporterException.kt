/*
 * Sealed base type whose nullable message is passed unchanged to ManualRecoveryException.
 */
package com.r3.dr.ledgerrecover.app.manual.vaultarchive.read

import com.r3.dr.ledgerrecover.app.exceptions.ManualRecoveryException

sealed class VaultArchiveImporterException(message: String?) : ManualRecoveryException(message)
