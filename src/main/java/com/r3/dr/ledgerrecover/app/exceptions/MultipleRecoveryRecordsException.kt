package com.r3.dr.ledgerrecover.app.exceptions

import net.corda.core.flows.FlowException

// Exception notifies that given party has multiple running recoveries which cannot be perfomed in same time
class MultipleRecoveryRecordsException(msg: String?) : FlowException(msg)
