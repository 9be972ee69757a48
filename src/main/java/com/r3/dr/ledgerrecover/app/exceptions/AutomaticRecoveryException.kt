package com.r3.dr.ledgerrecover.app.exceptions

import net.corda.core.flows.FlowException

/**
 * General automatic recovery error
 */
open class AutomaticRecoveryException(msg: String?) : FlowException(msg)
