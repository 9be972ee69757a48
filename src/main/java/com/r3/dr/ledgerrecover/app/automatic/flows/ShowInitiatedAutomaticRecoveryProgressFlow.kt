/*
 * Returns to an RPC caller the automatic recovery progress that the node's database records for
 * the given party. It reads this through a DatabaseService built on this flow's serviceHub.
 */
package com.r3.dr.ledgerrecover.app.automatic.flows

import co.paralleluniverse.fibers.Suspendable
import com.r3.dr.ledgerrecover.app.DatabaseService
import com.r3.dr.ledgerrecover.app.RecoveryProgress
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.StartableByRPC
import net.corda.core.identity.Party

@StartableByRPC
class ShowInitiatedAutomaticRecoveryProgressFlow(val party: Party) : FlowLogic<RecoveryProgress>() {
    @Suspendable
    override fun call(): RecoveryProgress {
        return DatabaseService(serviceHub).getAutomaticRecoveryProgress(party)
    }
}
