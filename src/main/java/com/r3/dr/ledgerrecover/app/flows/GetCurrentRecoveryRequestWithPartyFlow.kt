/*
 * Returns to an RPC caller the current recovery request stored for a party, on the side chosen by
 * isRequester.
 */
package com.r3.dr.ledgerrecover.app.flows

import co.paralleluniverse.fibers.Suspendable
import com.r3.dr.ledgerrecover.app.DatabaseService
import com.r3.dr.ledgerrecover.app.RecoveryRequest
import com.r3.dr.ledgerrecover.app.exceptions.RecoveryNotFoundException
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.StartableByRPC
import net.corda.core.identity.Party

@StartableByRPC
class GetCurrentRecoveryRequestWithPartyFlow(val party: Party,
                                             val isRequester: Boolean) : FlowLogic<RecoveryRequest?>() {
    @Suspendable
    override fun call(): RecoveryRequest? {
        return try {
            DatabaseService(serviceHub).getCurrentRecoveryForParty(party, isRequester)
        } catch (ex: RecoveryNotFoundException) {
            null
        }
    }
}
