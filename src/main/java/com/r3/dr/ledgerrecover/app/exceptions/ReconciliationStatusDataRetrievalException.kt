/*
 * Narrows AutomaticRecoveryException, so any handler that catches that base type also catches this
 * one.
 */
package com.r3.dr.ledgerrecover.app.exceptions

class ReconciliationStatusDataRetrievalException(msg: String?) : AutomaticRecoveryException(msg)
