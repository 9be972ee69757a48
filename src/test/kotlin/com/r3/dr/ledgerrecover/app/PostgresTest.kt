/*
 * Checks, against a PostgreSQL database named by an environment variable, that the size queries of
 * DatabaseService agree with the bytes it reads back for the same artifact. Only PartyB gets the
 * PostgreSQL URL, and the other parties keep their default databases. Without the variable, the
 * network is still built and closed, but the assumption skips the test body.
 */
package com.r3.dr.ledgerrecover.app

import net.corda.core.crypto.SecureHash
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test

private val postgresUrl: String? = System.getenv("LEDGER_RECOVER_TEST_POSTGRES_URL")

/**
 * PartyB keeps its data in PostgreSQL, where artifacts are large objects; skipped without a PostgreSQL URL.
 */
class PostgresTest : NetworkTest(postgresUrl?.let { mapOf("PartyB" to it) } ?: emptyMap()) {
    @Test
    fun `the sizes of a transaction, an attachment and network parameters are summed from their large objects`() {
        assumeTrue(postgresUrl != null, "LEDGER_RECOVER_TEST_POSTGRES_URL is not set")
        val stx = network.recordTransaction(listOf(a, b), ByteArray(5000) { it.toByte() })
        b.transaction {
            val database = DatabaseService(b.services)
            assertEquals(database.getSerializedTransaction(stx.id)!!.transaction.size.toLong(), database.getSizeOfTransaction(stx.id))
            // The attachment holds 5000 bytes, so its stored size must be exactly 5000.
            assertEquals(5000L, database.getSizeOfAttachment(stx.tx.attachments.single()))
            val parameters = network.networkParameters.id
            assertEquals(database.getSerializedNetworkParameters(parameters)!!.parametersBytes.size.toLong(), database.getSizeOfNetworkParameters(parameters))
            // The hash of no bytes names no transaction, and its size is expected to be 0, not
            // null or an exception.
            assertEquals(0L, database.getSizeOfTransaction(SecureHash.sha256(byteArrayOf())))
        }
    }
}
