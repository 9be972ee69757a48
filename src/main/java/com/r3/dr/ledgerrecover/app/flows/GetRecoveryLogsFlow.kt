/*
 * Returns to an RPC caller the recovery logs stored for one recovery request, which it identifies
 * by its id string.
 */
package com.r3.dr.ledgerrecover.app.flows

import co.paralleluniverse.fibers.Suspendable
import com.r3.dr.ledgerrecover.app.DatabaseService
import com.r3.dr.ledgerrecover.app.RecoveryLog
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.StartableByRPC
import java.util.UUID

@StartableByRPC
class GetRecoveryLogsFlow(private val recoveryRequestId: String) : FlowLogic<List<RecoveryLog>>() {
    @Suspendable
    override fun call(): List<RecoveryLog> {
        // UUID.fromString throws IllegalArgumentException on a malformed id, which fails the flow
        // before any query runs.
        return DatabaseService(serviceHub).getRecoveryLogsForRequest(UUID.fromString(recoveryRequestId))
    }
}
