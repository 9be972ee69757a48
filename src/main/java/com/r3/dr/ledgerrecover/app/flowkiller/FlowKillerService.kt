package com.r3.dr.ledgerrecover.app.flowkiller

import net.corda.core.flows.FlowLogic
import net.corda.core.flows.StateMachineRunId
import java.util.UUID

class FlowKillerService {
    /**
     * Kills the flow on this node whose run id is [id], in the form stored on a recovery request, as an RPC killFlow
     * does, and returns once it has ended. It reaches the node through the flow that calls it; an id that runs no flow
     * kills nothing.
     */
    fun killFlow(id: String){
        FlowLogic.currentTopLevel!!.stateMachine.node.killFlow(StateMachineRunId(UUID.fromString(id)))
    }
}
