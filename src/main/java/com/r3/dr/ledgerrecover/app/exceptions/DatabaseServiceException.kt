package com.r3.dr.ledgerrecover.app.exceptions

import net.corda.core.flows.FlowException

// Wrapper exception thrown on any issue related with reading or writing to the database
open class DatabaseServiceException(msg: String?, cause: Throwable?) : FlowException(msg, cause) {
    /**
     * Used when there is no underlying cause to attach.
     */
    constructor(msg: String?): this(msg, null)
}
