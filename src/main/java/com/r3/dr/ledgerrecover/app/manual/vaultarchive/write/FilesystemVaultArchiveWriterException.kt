/*
 * Writer failure type that extends Exception directly and needs a non-null message.
 */
package com.r3.dr.ledgerrecover.app.manual.vaultarchive.write

class FilesystemVaultArchiveWriterException(message: String) : Exception(message)
