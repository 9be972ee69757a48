/*
 * Flow exception thrown when a ledger recovery request fails verification; its message may be
 * null.
 */
package com.r3.dr.ledgerrecover.app.verifier

import net.corda.core.flows.FlowException

class RecoveryRequestVerificationException(msg: String?) : FlowException(msg)
