package com.r3.dr.ledgerrecover.app

import net.corda.core.serialization.CordaSerializable

/**
 * record if the recovery was completed or failed.
 * * REQUESTED - The flow has been initiated but hasn't started running yet.
 * * IN_PROGRESS - The flow has started and is currently being sent or being received.
 * * COMPLETED - The flow has finished successfully.
 * * FAILED - The flow was not able to complete successfully.
 */
@CordaSerializable
enum class RecoveryStatusFlag {
    /**
     * Stored by name through RecoveryStatusFlagConverter, so renaming a constant stops existing
     * rows from being read back.
     */
    REQUESTED,
    IN_PROGRESS,
    COMPLETED,
    FAILED;
}
