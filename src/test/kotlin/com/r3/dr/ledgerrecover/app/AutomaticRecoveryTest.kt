/*
 * Tests AutomaticLedgerRecoverFlow between nodes `a` and `b`. Each test either loses transactions
 * on `a` with loseOnA or stores a reconciliation status directly, then starts the flow against
 * `b`'s party. It checks which transactions `a` holds afterwards, the recovery requests
 * GetRecoveryRequestsFlow returns on each side, and the exceptions and failure reasons raised.
 * Limits are changed mid-test through config on one node or the other, which shows which side
 * enforces each limit.
 */
package com.r3.dr.ledgerrecover.app

import com.r3.dr.ledgerrecover.app.automatic.flows.AutomaticLedgerRecoverFlow
import com.r3.dr.ledgerrecover.app.automatic.flows.FailAutomaticRecoveryFlow
import com.r3.dr.ledgerrecover.app.automatic.flows.ShowInitiatedAutomaticRecoveryProgressFlow
import com.r3.dr.ledgerrecover.app.exceptions.AutomaticRecoveryException
import com.r3.dr.ledgerrecover.app.exceptions.RequestLimitExceededException
import com.r3.dr.ledgerrecover.app.exceptions.SizeLimitExceededException
import com.r3.dr.ledgerrecover.app.exceptions.TransactionLimitExceededException
import com.r3.dr.ledgersync.app.flows.RefreshReconciliationStatusesFlow
import com.r3.dr.ledgersync.app.persistence.ReconciliationStatus
import com.r3.dr.ledgersync.app.persistence.ReconciliationStatusFlags
import com.r3.dr.ledgersync.app.persistence.ReconciliationStatusRepository
import net.corda.core.crypto.SecureHash
import net.corda.core.serialization.serialize
import com.r3.dr.ledgerrecover.app.flows.GetRecoveryRequestsFlow
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AutomaticRecoveryTest : NetworkTest() {
    /**
     * Returns the status flags of every recovery request stored on [node].
     */
    private fun statuses(node: net.corda.node.internal.Node) = node.rpc(GetRecoveryRequestsFlow()).map { it.recoveryStatusFlag }

    @Test
    fun `automatic recovery stores the lost transactions again and completes on both sides`() {
        val lost = loseOnA(2, "an attachment".toByteArray())
        a.rpc(AutomaticLedgerRecoverFlow(b.party))
        assertTrue(a.transactionIds().containsAll(lost.map { it.id }))
        // Exactly one request on each side, and both are completed.
        assertEquals(listOf(RecoveryStatusFlag.COMPLETED), statuses(a))
        assertEquals(listOf(RecoveryStatusFlag.COMPLETED), statuses(b))
        // The requester has refreshed its reconciliation, so there is nothing left to recover.
        assertTrue(a.failure(AutomaticLedgerRecoverFlow(b.party)).message!!.contains("DIFFERENCES_NOT_FOUND"))
    }

    @Test
    fun `progress counts the logs of the latest recovery only`() {
        loseOnA(2)
        a.rpc(AutomaticLedgerRecoverFlow(b.party))
        // The second recovery covers three transactions; the first recovery's two are left out of
        // the count.
        loseOnA(3)
        a.rpc(AutomaticLedgerRecoverFlow(b.party))
        assertEquals(RecoveryProgress(3, 3), a.rpc(ShowInitiatedAutomaticRecoveryProgressFlow(b.party)))
    }

    @Test
    fun `failing an automatic recovery kills its flow on the requester and fails the responder when it starts`() {
        loseOnA(1)
        // With `b` stopped, the request cannot be answered, so it stays in progress long enough to
        // be failed.
        b.stop()
        // startFlow returns without waiting, unlike rpc, so the test can act while the flow is
        // running.
        val recovery = a.startFlow(AutomaticLedgerRecoverFlow(b.party))
        // Polls until `a` has stored its request.
        while (statuses(a).isEmpty()) Thread.sleep(50)
        val request = a.rpc(GetRecoveryRequestsFlow()).single()
        assertEquals(RecoveryStatusFlag.IN_PROGRESS, request.recoveryStatusFlag)

        a.rpc(FailAutomaticRecoveryFlow(request.recoveryID, "operator stop"))
        val failed = a.rpc(GetRecoveryRequestsFlow()).single()
        assertEquals(RecoveryStatusFlag.FAILED to "operator stop", failed.recoveryStatusFlag to failed.failureReason)
        // The flow's future ending exceptionally shows it was killed, not merely marked failed.
        assertTrue(recovery.isCompletedExceptionally)

        b.start()
        // `b` learns of the failure only once restarted, so its status is polled.
        while (statuses(b) != listOf(RecoveryStatusFlag.FAILED)) Thread.sleep(50)
        // A request that is no longer in progress cannot be failed again.
        assertTrue(a.failure(FailAutomaticRecoveryFlow(request.recoveryID, "again")) is AutomaticRecoveryException)
    }

    /** Stores PartyA's reconciliation with PartyB as [flag], finding [ids] missing. */
    private fun reconciled(flag: ReconciliationStatusFlags, ids: Set<SecureHash>) = a.transaction {
        // Stored under `b`'s party name, with the serialized id set as the differences found.
        ReconciliationStatusRepository(a.services).saveStatus(ReconciliationStatus(b.party.name.toString(), flag, ids.serialize().bytes))
    }

    private fun failureReasons(node: net.corda.node.internal.Node) = node.rpc(GetRecoveryRequestsFlow()).map { it.failureReason }

    @Test
    fun `the transaction limit is checked on the requester and on the responder, and the limit itself passes`() {
        loseOnA(2)
        a.config("maxAllowedTransactions = 1")
        // Two lost transactions over a limit of 1 fail on `a` before any request is stored.
        assertTrue(a.failure(AutomaticLedgerRecoverFlow(b.party)) is TransactionLimitExceededException)
        assertTrue(statuses(a).isEmpty())

        a.config("maxAllowedTransactions = 2")
        b.config("maxAllowedTransactions = 1")
        // Now `a` allows two and `b` allows one. `b` refuses, `a` records the reason, and `b`
        // stores no request.
        assertTrue(a.failure(AutomaticLedgerRecoverFlow(b.party)) is TransactionLimitExceededException)
        assertEquals(listOf("[TransactionLimitExceeded] Number of requested Transactions should not be over the limit."), failureReasons(a))
        assertTrue(statuses(b).isEmpty())

        // A count equal to the limit on both sides passes.
        b.config("maxAllowedTransactions = 2")
        a.rpc(AutomaticLedgerRecoverFlow(b.party))
    }

    @Test
    fun `the number of requests in a window is limited on the requester and on the responder`() {
        a.config("maxAllowedRequests = 1")
        loseOnA(1)
        a.rpc(AutomaticLedgerRecoverFlow(b.party))
        loseOnA(1)
        assertTrue(a.failure(AutomaticLedgerRecoverFlow(b.party)) is RequestLimitExceededException)

        // An empty config restores the default limit of 30 requests.
        a.config("")
        b.config("maxAllowedRequests = 1")
        // `b` has already served one recovery in its window, so its limit of 1 refuses the next.
        assertTrue(a.failure(AutomaticLedgerRecoverFlow(b.party)) is RequestLimitExceededException)
        // Checked with `in` because `a` also keeps the earlier completed request.
        assertTrue("[RequestLimitExceeded] Number of recovery requests should not be over the limit." in failureReasons(a))
    }

    @Test
    fun `the bytes sent in a window are limited, counting a fetched dependency, and a total equal to the limit passes`() {
        val (first, second) = List(2) { network.recordTransaction(listOf(a, b)) }
        a.deleteTransaction(second.id)
        // Refreshing before the first is deleted makes the reconciliation find only the second.
        a.rpc(RefreshReconciliationStatusesFlow())
        // Only the second is requested; the first, which it spends, is fetched as its dependency.
        a.deleteTransaction(first.id)
        val (firstSize, secondSize) = listOf(first, second).map { it.serialize().bytes.size }
        // Example: with sizes 1000 and 1200, the limit is 2199. Sending the second and then its
        // dependency reaches 2200 and fails.
        b.config("maxAllowedSizeInBytes = ${firstSize + secondSize - 1}")
        assertTrue(a.failure(AutomaticLedgerRecoverFlow(b.party)) is SizeLimitExceededException)
        val reason = "[SizeLimitExceeded] Size of requested Transactions should not be over the limit."
        assertEquals(listOf(reason), failureReasons(a))
        assertEquals(listOf(reason), failureReasons(b))

        // The second, sent before the failure, still counts in the window.
        b.config("maxAllowedSizeInBytes = ${firstSize + 2 * secondSize}")
        a.rpc(AutomaticLedgerRecoverFlow(b.party))
        assertTrue(a.transactionIds().containsAll(listOf(first.id, second.id)))
    }

    @Test
    fun `recovery needs a reconciliation that found differences which are still missing`() {
        // With no reconciliation stored, the flow cannot start.
        assertTrue(a.failure(AutomaticLedgerRecoverFlow(b.party)).message!!.startsWith("Unable to retrieve data from the ReconciliationStatus"))
        val guidance = mapOf(
                ReconciliationStatusFlags.DIFFERENCES_NOT_FOUND to "may have already been recovered",
                ReconciliationStatusFlags.IN_PROGRESS to "still in progress",
                ReconciliationStatusFlags.FAILED to "process has failed",
                ReconciliationStatusFlags.STOPPED to "manually stopped")
        // Each flag other than DIFFERENCES_FOUND is refused with its own hint in the message.
        guidance.forEach { (flag, hint) ->
            reconciled(flag, emptySet())
            val failure = a.failure(AutomaticLedgerRecoverFlow(b.party))
            assertTrue(failure is AutomaticRecoveryException && failure.message!!.contains(hint), "$flag: $failure")
        }
        // The only id found belongs to a transaction `a` still holds, so nothing is left to
        // recover.
        reconciled(ReconciliationStatusFlags.DIFFERENCES_FOUND, setOf(network.recordTransaction(listOf(a, b)).id))
        assertTrue(a.failure(AutomaticLedgerRecoverFlow(b.party)).message!!.startsWith("The List of Transaction IDs to recover is empty"))
    }

    @Test
    fun `the responder refuses ids that are unknown or whose transaction the requester does not take part in`() {
        loseOnA(1)
        val others = network.recordTransaction(listOf(b, c))
        val unknown = SecureHash.sha256("unknown".toByteArray())
        // One id is of a transaction between `b` and `c` only, the other is a hash no transaction
        // has. `b` refuses each one and names it in the message.
        for (id in listOf(others.id, unknown)) {
            reconciled(ReconciliationStatusFlags.DIFFERENCES_FOUND, setOf(id))
            val failure = a.failure(AutomaticLedgerRecoverFlow(b.party))
            assertTrue(failure is com.r3.dr.ledgerrecover.app.verifier.RecoveryRequestVerificationException && failure.message!!.contains(id.toString()))
        }
        assertTrue(statuses(b).isEmpty())
    }
}
