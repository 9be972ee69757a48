/*
 * Tests how ConfigurationService reads each limit from the node's CorDapp config, and what it
 * falls back to. Defaults fill in absent keys, and a value outside its range fails only when read.
 */
package com.r3.dr.ledgerrecover.app

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.time.Duration

class ConfigurationServiceTest : NetworkTest() {
    /**
     * A getter, so each read goes to the service again after config changes.
     */
    private val configuration get() = a.services.cordaService(ConfigurationService::class.java)

    @Test
    fun `limits are read from the node's CorDapp config file, with defaults for what it lacks`() {
        a.config("maxAllowedTransactions = 7\nmaxAllowedSizeInBytes = 5000\ntimeWindowForMaxAllowedRequests = PT2H")
        assertEquals(7, configuration.maximumAllowedTransactions)
        assertEquals(5000L, configuration.maximumAllowedSizeInBytes)
        assertEquals(Duration.ofHours(2), configuration.timewindowForRequests)
        // Keys absent from the config take their default values.
        assertEquals(30, configuration.maximumAllowedRequests)
        assertEquals(Duration.ofHours(1), configuration.timewindowForSize)
        assertEquals(100, configuration.manualExportTransactionsBatchSize)
        assertEquals(1000, configuration.manualImportNumberOfTransactionsToCommitAfter)
    }

    @Test
    fun `values at the ends of their ranges pass and values beyond them are rejected`() {
        // Each entry gives a key, an in-range edge value that must read back, a value just beyond
        // the range that must fail, and the reader. Note that 1 and 24 hours are lower ends.
        val limits = listOf<Triple<String, Pair<Any, Any>, () -> Any>>(
                Triple("maxAllowedTransactions", 1000 to 1001, { configuration.maximumAllowedTransactions }),
                Triple("maxAllowedRequests", 1 to 0, { configuration.maximumAllowedRequests }),
                Triple("maxAllowedSizeInBytes", 100000000L to 100000001L, { configuration.maximumAllowedSizeInBytes }),
                Triple("timeWindowForMaxAllowedSize", Duration.ofHours(24) to Duration.ofSeconds(30), { configuration.timewindowForSize }),
                Triple("manualImportNumberOfTransactionsToCommitAfter", 10000 to 10001, { configuration.manualImportNumberOfTransactionsToCommitAfter }))
        for ((key, values, read) in limits) {
            a.config("$key = ${values.first}")
            assertEquals(values.first, read())
            a.config("$key = ${values.second}")
            // An out-of-range value throws IllegalArgumentException only when read.
            assertThrows<IllegalArgumentException>(key) { read() }
        }
    }
}
