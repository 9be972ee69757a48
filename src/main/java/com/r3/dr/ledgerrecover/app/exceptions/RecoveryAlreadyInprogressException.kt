package com.r3.dr.ledgerrecover.app.exceptions

import net.corda.core.flows.FlowException

// Exception notifies that there is already recover running for a given party
class RecoveryAlreadyInprogressException(msg: String?) : FlowException(msg)
