/*
 * Reads this app's numeric and time-window limits from node configuration through the inherited
 * AbstractConfigurationService. Each property getter passes a key, a built-in default and a range
 * predicate to getPropertyValueOrThrowException. Nothing is cached, so every access runs the
 * lookup again and picks up the current configuration. The limits cover transaction count, byte
 * size and request count, with time windows for size and requests, plus batch sizes for manual
 * export and import.
 */
package com.r3.dr.ledgerrecover.app

import com.r3.dr.common.services.AbstractConfigurationService
import net.corda.core.node.AppServiceHub
import net.corda.core.node.services.CordaService
import java.time.Duration

@CordaService
class ConfigurationService(appServiceHub: AppServiceHub) : AbstractConfigurationService(appServiceHub) {

    /**
     * Each setting has a property key, an upper bound and a default here, while the lower bound of
     * 1 (or one minute) lives in the getters.
     */
    companion object {

        const val MAX_ALLOWED_TX_PROPERTY = "maxAllowedTransactions"
        const val MAX_ALLOWED_TX = 1000
        const val DEFAULT_ALLOWED_TX = 30

        const val MAX_ALLOWED_SIZE_PROPERTY = "maxAllowedSizeInBytes"
        const val MAX_ALLOWED_SIZE = 100000000L // 100 megabytes
        const val DEFAULT_MAX_ALLOWED_SIZE = 3000000L // 3 megabytes

        const val TIMEWINDOW_FOR_MAX_ALLOWED_SIZE_PROPERTY = "timeWindowForMaxAllowedSize"
        /**
         * These are ISO-8601 duration strings read with Duration.parse, where PT24H is 24 hours
         * and PT1H is one hour.
         */
        const val MAX_TIMEWINDOW_FOR_MAX_ALLOWED_SIZE = "PT24H"
        const val DEFAULT_TIMEWINDOW_FOR_MAX_ALLOWED_SIZE = "PT1H"

        const val MAX_ALLOWED_REQUESTS_PROPERTY = "maxAllowedRequests"
        const val MAX_ALLOWED_REQUESTS = 100
        const val DEFAULT_MAX_ALLOWED_REQUESTS = 30

        const val TIMEWINDOW_FOR_MAX_ALLOWED_REQUESTS_PROPERTY = "timeWindowForMaxAllowedRequests"
        const val MAX_TIMEWINDOW_FOR_MAX_ALLOWED_REQUESTS = "PT24H"
        const val DEFAULT_TIMEWINDOW_FOR_MAX_ALLOWED_REQUESTS = "PT1H"

        const val MANUAL_EXPORT_TRANSACTIONS_BATCH_SIZE = "manualExportTransactionsBatchSize"
        const val MAX_MANUAL_EXPORT_TRANSACTIONS_BATCH_SIZE = 100000
        const val DEFAULT_MANUAL_EXPORT_TRANSACTIONS_BATCH_SIZE = 100

        const val MANUAL_IMPORT_NUMBER_OF_TRANSACTIONS_TO_COMMIT_AFTER = "manualImportNumberOfTransactionsToCommitAfter"
        const val MAX_MANUAL_IMPORT_NUMBER_OF_TRANSACTIONS_TO_COMMIT_AFTER = 10000
        const val DEFAULT_MANUAL_IMPORT_NUMBER_OF_TRANSACTIONS_TO_COMMIT_AFTER = 1000
    }

    val maximumAllowedTransactions: Int get() {
        // Worked case: the default 30 lies inside 1..1000 and passes, but a configured 0 or 1001
        // fails the predicate.
        return getPropertyValueOrThrowException<Int>(MAX_ALLOWED_TX_PROPERTY, DEFAULT_ALLOWED_TX) { it in 1..MAX_ALLOWED_TX }
    }

    val maximumAllowedSizeInBytes: Long get() {
        return getPropertyValueOrThrowException<Long>(MAX_ALLOWED_SIZE_PROPERTY, DEFAULT_MAX_ALLOWED_SIZE) { it in 1L..MAX_ALLOWED_SIZE }
    }

    val timewindowForSize: Duration get() {
        // Duration is Comparable, so the range check accepts windows from one minute to 24 hours
        // inclusive, and for example PT30S falls below it.
        return getPropertyValueOrThrowException<Duration>(TIMEWINDOW_FOR_MAX_ALLOWED_SIZE_PROPERTY, Duration.parse(DEFAULT_TIMEWINDOW_FOR_MAX_ALLOWED_SIZE)) { it in Duration.ofMinutes(1)..Duration.parse(MAX_TIMEWINDOW_FOR_MAX_ALLOWED_SIZE) }
    }

    val maximumAllowedRequests: Int get() {
        return getPropertyValueOrThrowException<Int>(MAX_ALLOWED_REQUESTS_PROPERTY, DEFAULT_MAX_ALLOWED_REQUESTS) { it in 1..MAX_ALLOWED_REQUESTS }
    }

    val timewindowForRequests: Duration get() {
        return getPropertyValueOrThrowException<Duration>(TIMEWINDOW_FOR_MAX_ALLOWED_REQUESTS_PROPERTY, Duration.parse(DEFAULT_TIMEWINDOW_FOR_MAX_ALLOWED_REQUESTS)) { it in Duration.ofMinutes(1)..Duration.parse(MAX_TIMEWINDOW_FOR_MAX_ALLOWED_REQUESTS) }
    }

    val manualExportTransactionsBatchSize: Int get() {
        return getPropertyValueOrThrowException<Int>(MANUAL_EXPORT_TRANSACTIONS_BATCH_SIZE, DEFAULT_MANUAL_EXPORT_TRANSACTIONS_BATCH_SIZE) { it in 1..MAX_MANUAL_EXPORT_TRANSACTIONS_BATCH_SIZE }
    }

    val manualImportNumberOfTransactionsToCommitAfter: Int get() {
        return getPropertyValueOrThrowException<Int>(MANUAL_IMPORT_NUMBER_OF_TRANSACTIONS_TO_COMMIT_AFTER, DEFAULT_MANUAL_IMPORT_NUMBER_OF_TRANSACTIONS_TO_COMMIT_AFTER) { it in 1..MAX_MANUAL_IMPORT_NUMBER_OF_TRANSACTIONS_TO_COMMIT_AFTER }
    }
}
