/*
 * Another message-only AutomaticRecoveryException subtype, handled wherever that base class is
 * caught.
 */
package com.r3.dr.ledgerrecover.app.exceptions

class TransactionLimitExceededException(msg: String?) : AutomaticRecoveryException(msg)
