/*
 * Checks the recovery request queries, and the database rules behind them, through flows started
 * on a three-party network. Tests set up requests by recording shared transactions, by losing them
 * on PartyA with loseOnA so an automatic recovery has work, or by starting manual recoveries. They
 * then compare what the query flows return on each side. The last test writes rows directly to get
 * two open requests with one party.
 */
package com.r3.dr.ledgerrecover.app

import com.r3.dr.ledgerrecover.app.automatic.flows.AutomaticLedgerRecoverFlow
import com.r3.dr.ledgerrecover.app.exceptions.DatabaseServiceException
import com.r3.dr.ledgerrecover.app.exceptions.MultipleRecoveryRecordsException
import com.r3.dr.ledgerrecover.app.exceptions.RecoveryAlreadyInprogressException
import com.r3.dr.ledgerrecover.app.flows.GetCurrentRecoveryRequestWithPartyFlow
import com.r3.dr.ledgerrecover.app.flows.GetRecoveryLogsFlow
import com.r3.dr.ledgerrecover.app.flows.GetRecoveryRequestsFlow
import com.r3.dr.ledgerrecover.app.manual.flows.FailManualRecoveryFlow
import com.r3.dr.ledgerrecover.app.manual.flows.InitiateManualRecoveryFlow
import net.corda.core.serialization.serialize
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.UUID

class RecoveryQueriesTest : NetworkTest() {
    /**
     * Turns transactions into the set of their id strings, the form passed to
     * InitiateManualRecoveryFlow as the transactions to recover.
     */
    private fun shared(vararg ids: net.corda.core.transactions.SignedTransaction) = ids.map { it.id.toString() }.toSet()

    @Test
    fun `the current recovery with a party is the open request in the given role`() {
        assertNull(a.rpc(GetCurrentRecoveryRequestWithPartyFlow(b.party, true)))
        val request = a.rpc(InitiateManualRecoveryFlow(b.party, shared(network.recordTransaction(listOf(a, b)))))
        assertEquals(request.recoveryID, a.rpc(GetCurrentRecoveryRequestWithPartyFlow(b.party, true))?.recoveryID)
        // The boolean selects the role. PartyA opened the request, so it is found only as
        // requester on A and only as responder on B.
        assertNull(a.rpc(GetCurrentRecoveryRequestWithPartyFlow(b.party, false)))
        assertEquals(request.recoveryID, b.rpc(GetCurrentRecoveryRequestWithPartyFlow(a.party, false))?.recoveryID)
    }

    @Test
    fun `requests are listed by party, role and statuses`() {
        loseOnA(1)
        a.rpc(AutomaticLedgerRecoverFlow(b.party))
        a.rpc(InitiateManualRecoveryFlow(c.party, shared(network.recordTransaction(listOf(a, c)))))
        b.rpc(InitiateManualRecoveryFlow(a.party, shared(network.recordTransaction(listOf(a, b)))))
        // Reduces each listed request to its counterparty's organisation and status, so the
        // assertions ignore ids and order.
        fun listed(flow: GetRecoveryRequestsFlow) = a.rpc(flow).map { it.party.name.organisation to it.recoveryStatusFlag }.toSet()

        // PartyA holds three requests: the completed automatic one with B, the manual one it
        // opened with C, and the manual one B opened with it.
        assertEquals(3, a.rpc(GetRecoveryRequestsFlow()).size)
        assertEquals(setOf("PartyC" to RecoveryStatusFlag.REQUESTED), listed(GetRecoveryRequestsFlow(party = c.party)))
        assertEquals(setOf("PartyB" to RecoveryStatusFlag.REQUESTED), listed(GetRecoveryRequestsFlow(isRequester = false)))
        // Party, role and statuses must all match, which leaves only the automatic recovery with
        // B, completed, as requester.
        assertEquals(setOf("PartyB" to RecoveryStatusFlag.COMPLETED),
                listed(GetRecoveryRequestsFlow(b.party, true, listOf(RecoveryStatusFlag.COMPLETED, RecoveryStatusFlag.FAILED))))
    }

    @Test
    fun `the logs of a request hold each artifact sent, with its size, and each received`() {
        val lost = loseOnA(2)
        a.rpc(AutomaticLedgerRecoverFlow(b.party))
        val sent = b.rpc(GetRecoveryLogsFlow(b.rpc(GetRecoveryRequestsFlow()).single().recoveryID.toString()))
        // The sender logs each lost transaction with its serialized size.
        assertEquals(lost.map { it.id.toString() to it.serialize().bytes.size.toLong() }.toSet(), sent.map { it.artifactID to it.sizeInBytes }.toSet())
        val received = a.rpc(GetRecoveryLogsFlow(a.rpc(GetRecoveryRequestsFlow()).single().recoveryID.toString()))
        // The receiver logs the same ids, each with size 0.
        assertEquals(lost.map { it.id.toString() to 0L }.toSet(), received.map { it.artifactID to it.sizeInBytes }.toSet())
    }

    @Test
    fun `the database refuses a second open request and completing a closed one, and reports duplicate current requests`() {
        loseOnA(1)
        val manual = a.rpc(InitiateManualRecoveryFlow(b.party))
        assertTrue(a.failure(AutomaticLedgerRecoverFlow(b.party)) is RecoveryAlreadyInprogressException)

        a.rpc(FailManualRecoveryFlow(manual.recoveryID, "stop"))
        a.rpc(AutomaticLedgerRecoverFlow(b.party))
        val completed = a.rpc(GetRecoveryRequestsFlow(statuses = listOf(RecoveryStatusFlag.COMPLETED))).single()
        val database = a.database()
        for (closed in listOf(manual, completed)) {
            // A failed request and a completed one both count as closed, and completing either is
            // expected to throw.
            assertThrows<DatabaseServiceException> { a.transaction { database.completeRecovery(closed.recoveryID) } }
        }

        a.transaction {
            a.services.withEntityManager {
                // Persisting through the entity manager skips the open-request check, so two
                // REQUESTED rows with PartyC exist as requester.
                repeat(2) { persist(RecoveryRequest(UUID.randomUUID(), c.party, true, recoveryStatusFlag = RecoveryStatusFlag.REQUESTED, isManual = true)) }
            }
        }
        assertTrue(a.failure(GetCurrentRecoveryRequestWithPartyFlow(c.party, true)) is MultipleRecoveryRecordsException)
    }
}
