/*
 * Enumerates three artifact kinds, and @CordaSerializable lets the values travel through Corda
 * serialization.
 */
package com.r3.dr.ledgerrecover.app

import net.corda.core.serialization.CordaSerializable

@CordaSerializable
enum class RecoveryArtifactType {
    TRANSACTION,
    ATTACHMENT,
    NETWORK_PARAMETERS
}
