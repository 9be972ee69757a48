/*
 * Returns to an RPC caller the recovery requests that match optional party, side and status
 * filters, which it passes straight to DatabaseService.getRecoveryRequests.
 */
package com.r3.dr.ledgerrecover.app.flows

import co.paralleluniverse.fibers.Suspendable
import com.r3.dr.ledgerrecover.app.DatabaseService
import com.r3.dr.ledgerrecover.app.RecoveryRequest
import com.r3.dr.ledgerrecover.app.RecoveryStatusFlag
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.StartableByRPC
import net.corda.core.identity.Party

/**
 * Every filter defaults to null, so a caller can start the flow with only the filters it needs.
 */
@StartableByRPC
class GetRecoveryRequestsFlow(private val party: Party? = null,
                              private val isRequester: Boolean? = null,
                              private val statuses: List<RecoveryStatusFlag>? = null) : FlowLogic<List<RecoveryRequest>>() {
    @Suspendable
    override fun call(): List<RecoveryRequest> {
        return DatabaseService(serviceHub).getRecoveryRequests(party, isRequester, statuses)
    }
}
