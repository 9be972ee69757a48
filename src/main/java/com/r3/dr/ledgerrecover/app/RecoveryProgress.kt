/*
 * Carries done and total counts as a Corda-serializable value.
 */
package com.r3.dr.ledgerrecover.app

import net.corda.core.serialization.CordaSerializable

@CordaSerializable
data class RecoveryProgress(
        val done: Int,
        val total: Int
)
