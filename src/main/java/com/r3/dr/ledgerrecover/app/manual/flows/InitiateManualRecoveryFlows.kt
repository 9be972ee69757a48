package com.r3.dr.ledgerrecover.app.manual.flows

/**
 * This function creates a String explanation of the reason for a failed manual recovery - i.e. if the counterparty
 * fails to return the reason for the exception, a generic statement is returned, otherwise the exception thrown
 * by the counterparty flow is included in the returned reason.
 */
internal fun Exception.recoveryFailureReason(): String {
    // "$this" uses the exception's toString, which includes its class name. A null message gives
    // the generic text.
    return if (message != null) {
        "Recovery initialization failed, counterparty flow threw the following exception: $this"
    }
    else {
        "Recovery initialization failed, the counterparty did not return the cause of the exception."
    }
}
