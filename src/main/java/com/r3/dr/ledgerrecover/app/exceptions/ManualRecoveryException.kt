package com.r3.dr.ledgerrecover.app.exceptions

import net.corda.core.flows.FlowException

/**
 * General manual recovery error
 */
open class ManualRecoveryException(msg: String?) : FlowException(msg)
