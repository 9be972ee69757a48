@file:JvmName("FailManualRecoveryFlowKt")

package com.r3.dr.ledgerrecover.app.manual.flows

const val MAX_FAILURE_REASON_STRING_LENGTH = 128

/**
 * The strict comparison means at most 127 UTF-16 chars pass. An empty reason passes, and any
 * undefined code unit rejects the reason.
 */
internal fun isFailReasonValid(failReason: String): Boolean{
    return if (failReason.length < MAX_FAILURE_REASON_STRING_LENGTH) {
        failReason.all { Character.isDefined(it) }
    } else {
        false
    }
}
