/*
 * Turns an exception raised during automatic recovery into a failure reason string, with fixed
 * text for the three limit exceptions.
 */
package com.r3.dr.ledgerrecover.app.automatic.flows

import com.r3.dr.ledgerrecover.app.exceptions.AutomaticRecoveryException
import com.r3.dr.ledgerrecover.app.exceptions.RequestLimitExceededException
import com.r3.dr.ledgerrecover.app.exceptions.SizeLimitExceededException
import com.r3.dr.ledgerrecover.app.exceptions.TransactionLimitExceededException

fun Exception.recoveryFailureReason(): String {
    // The limit exceptions are tested before AutomaticRecoveryException, so they get their fixed
    // text even if they extend it. Any other AutomaticRecoveryException yields its own message, or
    // "Unknown error" when that message is null.
    return when (this) {
        is TransactionLimitExceededException ->
            "[TransactionLimitExceeded] Number of requested Transactions should not be over the limit."
        is RequestLimitExceededException ->
            "[RequestLimitExceeded] Number of recovery requests should not be over the limit."
        is SizeLimitExceededException ->
            "[SizeLimitExceeded] Size of requested Transactions should not be over the limit."
        is AutomaticRecoveryException -> this.message ?: "Unknown error"
        else -> "Recovery has been rejected/failed for some other reason."
    }
}
