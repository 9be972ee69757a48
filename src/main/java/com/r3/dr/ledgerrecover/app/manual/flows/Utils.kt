package com.r3.dr.ledgerrecover.app.manual.flows

import com.r3.dr.ledgerrecover.app.DatabaseService
import com.r3.dr.ledgerrecover.app.RecoveryRequest
import com.r3.dr.ledgerrecover.app.RecoveryStatusFlag

import net.corda.core.identity.Party

/**
 * This function determines if a recovery is current, i.e. if it is in the IN_PROGRESS or REQUESTED status.
 * */
fun checkIfRecoveryIsCurrent (recoveryRequest: RecoveryRequest): Boolean {
    // Get the statuses of a current recovery
    val inProgressRecoveryStatusList= listOf(RecoveryStatusFlag.IN_PROGRESS,
            RecoveryStatusFlag.REQUESTED)

    // Only IN_PROGRESS and REQUESTED count as current. Every other status returns false.
    if(inProgressRecoveryStatusList.contains(recoveryRequest.recoveryStatusFlag)){
        return true
    }

    return false
}

/**
 * This function ascertains if there is a [RecoveryRequest] with the [party] argument that is in the REQUESTED or
 * IN_PROGRESS status.
 *
 * @param party counterparty flagged out of sync
 * @param isRequester whether we're the party doing the requesting
 * @param databaseService DatabaseService
 * */
fun checkIfCurrentRecovery(party: Party,
                           isRequester: Boolean,
                           databaseService: DatabaseService
): Boolean {

    // Both queries filter by party and by role, so a request where we hold the opposite role with
    // the same party is not counted.
    val requestedRecoveries = databaseService.getRecoveryRequests(party, isRequester, listOf(RecoveryStatusFlag.REQUESTED))

    val inProgressRecoveries = databaseService.getRecoveryRequests(party, isRequester, listOf(RecoveryStatusFlag.IN_PROGRESS))

    // A single match in either status is enough to report a current recovery.
    if((requestedRecoveries + inProgressRecoveries).any()) {
        return true
    }
    return false
}
