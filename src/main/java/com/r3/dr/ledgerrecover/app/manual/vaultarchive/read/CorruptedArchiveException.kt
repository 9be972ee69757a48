/*
 * Signals that archive content does not match the id it was stored under.
 */
package com.r3.dr.ledgerrecover.app.manual.vaultarchive.read

class CorruptedArchiveException(message: String?) : VaultArchiveImporterException(message)
