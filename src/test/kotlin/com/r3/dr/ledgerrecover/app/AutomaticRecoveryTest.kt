package com.r3.dr.ledgerrecover.app

import com.r3.dr.ledgerrecover.app.automatic.flows.AutomaticLedgerRecoverFlow
import com.r3.dr.ledgerrecover.app.automatic.flows.FailAutomaticRecoveryFlow
import com.r3.dr.ledgerrecover.app.automatic.flows.ShowInitiatedAutomaticRecoveryProgressFlow
import com.r3.dr.ledgerrecover.app.exceptions.AutomaticRecoveryException
import com.r3.dr.ledgerrecover.app.flows.GetRecoveryRequestsFlow
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.TimeUnit

class AutomaticRecoveryTest : NetworkTest() {
    private fun statuses(node: net.corda.node.internal.Node) = node.rpc(GetRecoveryRequestsFlow()).map { it.recoveryStatusFlag }

    @Test
    fun `automatic recovery stores the lost transactions again and completes on both sides`() {
        val lost = loseOnA(2, "an attachment".toByteArray())
        a.rpc(AutomaticLedgerRecoverFlow(b.party))
        assertTrue(a.transactionIds().containsAll(lost.map { it.id }))
        assertEquals(listOf(RecoveryStatusFlag.COMPLETED), statuses(a))
        assertEquals(listOf(RecoveryStatusFlag.COMPLETED), statuses(b))
        // The requester has refreshed its reconciliation, so there is nothing left to recover.
        assertTrue(a.failure(AutomaticLedgerRecoverFlow(b.party)).message!!.contains("DIFFERENCES_NOT_FOUND"))
    }

    @Test
    fun `progress counts the logs of the latest recovery only`() {
        loseOnA(2)
        a.rpc(AutomaticLedgerRecoverFlow(b.party))
        loseOnA(3)
        a.rpc(AutomaticLedgerRecoverFlow(b.party))
        assertEquals(RecoveryProgress(3, 3), a.rpc(ShowInitiatedAutomaticRecoveryProgressFlow(b.party)))
    }

    @Test
    fun `failing an automatic recovery kills its flow on the requester and fails the responder when it starts`() {
        loseOnA(1)
        b.stop()
        val recovery = a.startFlow(AutomaticLedgerRecoverFlow(b.party))
        while (statuses(a).isEmpty()) Thread.sleep(50)
        val request = a.rpc(GetRecoveryRequestsFlow()).single()
        assertEquals(RecoveryStatusFlag.IN_PROGRESS, request.recoveryStatusFlag)

        a.rpc(FailAutomaticRecoveryFlow(request.recoveryID, "operator stop"))
        val failed = a.rpc(GetRecoveryRequestsFlow()).single()
        assertEquals(RecoveryStatusFlag.FAILED to "operator stop", failed.recoveryStatusFlag to failed.failureReason)
        assertTrue(recovery.isCompletedExceptionally)

        b.start()
        while (statuses(b) != listOf(RecoveryStatusFlag.FAILED)) Thread.sleep(50)
        // A request that is no longer in progress cannot be failed again.
        assertTrue(a.failure(FailAutomaticRecoveryFlow(request.recoveryID, "again")) is AutomaticRecoveryException)
    }
}
