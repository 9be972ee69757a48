package com.r3.dr.ledgerrecover.app.exceptions

import net.corda.core.flows.FlowException

// Exception notifies that there is no such recovery flow in the database
class RecoveryNotFoundException(msg: String?) : FlowException(msg)
