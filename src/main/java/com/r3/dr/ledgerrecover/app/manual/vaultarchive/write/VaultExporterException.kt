/*
 * Error raised when a vault export cannot proceed; its message may be null.
 */
package com.r3.dr.ledgerrecover.app.manual.vaultarchive.write

import com.r3.dr.ledgerrecover.app.exceptions.ManualRecoveryException

class VaultExporterException(message: String?) : ManualRecoveryException(message)
