/*
 * Tests manual recovery between nodes. A request is initiated on `a` toward `b`'s party, `b`
 * exports the asked-for transactions to an archive folder, and `a` imports them from it. The tests
 * check the archive layout, the request statuses on both sides, how import verifies archives, and
 * how completing or failing a request reaches the counterparty. All archives go to one temporary
 * directory, each in a subfolder named by recovery id.
 */
package com.r3.dr.ledgerrecover.app

import com.r3.dr.ledgerrecover.app.exceptions.ManualRecoveryException
import com.r3.dr.ledgerrecover.app.flows.GetRecoveryRequestsFlow
import com.r3.dr.ledgerrecover.app.manual.flows.CompleteManualRecoveryFlow
import com.r3.dr.ledgerrecover.app.manual.flows.ExportTransactionsFlow
import com.r3.dr.ledgerrecover.app.manual.flows.FailManualRecoveryFlow
import com.r3.dr.ledgerrecover.app.manual.flows.ImportTransactionsFlow
import com.r3.dr.ledgerrecover.app.manual.flows.InitiateManualRecoveryFlow
import com.r3.dr.ledgerrecover.app.manual.vaultarchive.ServiceHubVault
import com.r3.dr.ledgerrecover.app.manual.vaultarchive.Vault
import com.r3.dr.ledgerrecover.app.manual.vaultarchive.read.CorruptedArchiveException
import com.r3.dr.ledgerrecover.app.manual.vaultarchive.read.FileSystemVaultArchiveReader
import com.r3.dr.ledgerrecover.app.manual.vaultarchive.read.MissingArtifactsException
import com.r3.dr.ledgerrecover.app.manual.vaultarchive.read.VaultArchiveImporter
import com.r3.dr.ledgerrecover.app.manual.vaultarchive.write.FilesystemVaultArchiveWriterException
import net.corda.core.contracts.ContractState
import net.corda.core.contracts.StateRef
import net.corda.core.crypto.SecureHash
import net.corda.core.transactions.SignedTransaction
import net.corda.core.transactions.WireTransaction
import net.corda.node.internal.Node
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import java.util.UUID

class ManualRecoveryTest : NetworkTest() {
    /**
     * Created with the test instance; every archive of its tests is written under it.
     */
    private val archives = Files.createTempDirectory("archives").toString()

    /**
     * single fails unless the node holds exactly one request.
     */
    private fun request(node: Node) = node.rpc(GetRecoveryRequestsFlow()).single()

    private fun initiate(lost: List<SignedTransaction>) = a.rpc(InitiateManualRecoveryFlow(b.party, lost.map { it.id.toString() }.toSet()))

    /**
     * Initiates the request and has `b` export it, returning the recovery id as a string.
     */
    private fun exported(lost: List<SignedTransaction>) = initiate(lost).recoveryID.toString().also { b.rpc(ExportTransactionsFlow(it, archives)) }

    /**
     * Archive layout: <archives>/<recovery id>/<folder>/<entry>.
     */
    private fun archived(id: String, folder: String, entry: Any) = File(archives, "$id/$folder/$entry")

    @Test
    fun `initiating a manual recovery records the same request on both sides, with given ids or from the reconciliation`() {
        val lost = loseOnA(2)
        val given = initiate(lost.take(1))
        assertEquals(RecoveryStatusFlag.REQUESTED, given.recoveryStatusFlag)
        assertEquals(given.recoveryID to given.deserializedTransactionIDs, request(b).let { it.recoveryID to it.deserializedTransactionIDs })
        // Must be failed first, because a second request is refused while one is current.
        a.rpc(FailManualRecoveryFlow(given.recoveryID, "retry"))

        // Given no ids, the request takes its ids from the reconciliation.
        val reconciled = a.rpc(InitiateManualRecoveryFlow(b.party))
        assertEquals(lost.map { it.id }.toSet(), reconciled.deserializedTransactionIDs)
        // A second request while one is current is refused.
        assertTrue(a.failure(InitiateManualRecoveryFlow(b.party)) is ManualRecoveryException)
    }

    @Test
    fun `export writes the archive on the counterparty and completes its request`() {
        val lost = loseOnA(1, "an attachment".toByteArray())
        val id = exported(lost)
        assertTrue(archived(id, "transactions", lost[0].id).isFile)
        assertTrue(archived(id, "attachments", lost[0].tx.attachments.single()).isFile)
        assertTrue(archived(id, "network-parameters", network.networkParameters.id).isFile)
        assertTrue(File(archives, "$id/recovery-description").isFile)
        assertEquals(RecoveryStatusFlag.COMPLETED, request(b).recoveryStatusFlag)
    }

    @Test
    fun `import stores the archived transactions on the requester and completes its request`() {
        val lost = loseOnA(2)
        val id = exported(lost)
        a.rpc(ImportTransactionsFlow(id, archives))
        assertTrue(a.transactionIds().containsAll(lost.map { it.id }))
        assertEquals(RecoveryStatusFlag.COMPLETED, request(a).recoveryStatusFlag)
    }

    @Test
    fun `import stores a transaction that two others of the archive spend only once`() {
        // Each call builds a transaction spending [inputs], with two outputs shared by `a` and `b`
        // and a random hash that makes every id new. It is signed by both and recorded on both.
        fun record(vararg inputs: StateRef) = WireTransaction(inputs.toList(), List(2) { ContractState(listOf(a.party, b.party)) }, emptyList(),
                network.networkParameters.id, SecureHash.sha256(UUID.randomUUID().toString().toByteArray()))
                .let { tx -> SignedTransaction(tx, listOf(a, b).map { it.sign(tx.id) }) }
                .also { stx -> listOf(a, b).forEach { it.transaction { it.services.recordTransactions(true, stx) } } }
        val first = record()
        val second = record(StateRef(first.id, 0))
        // The third spends outputs of both the first and the second, so the first is a dependency
        // of the other two.
        val lost = listOf(first, second, record(StateRef(first.id, 1), StateRef(second.id, 0))).onEach { a.deleteTransaction(it.id) }
        val id = exported(lost)
        val imported = mutableListOf<SecureHash>()
        val serviceHubVault = ServiceHubVault(a.services)
        // Delegates to ServiceHubVault but notes each id it imports.
        val vault = object : Vault by serviceHubVault {
            override fun importTransaction(stx: SignedTransaction) = serviceHubVault.importTransaction(stx).also { imported += stx.id }
        }
        a.transaction { VaultArchiveImporter(vault, FileSystemVaultArchiveReader(File(archives, id))).verifyAndImport() }
        // Equal sorted lists show each transaction imported exactly once.
        assertEquals(lost.map { it.id }.sortedBy(SecureHash::toString), imported.sortedBy(SecureHash::toString))
    }

    @Test
    fun `import refuses an archive that does not match the request, is missing a dependency or is corrupted`() {
        val lost = loseOnA(2)
        val onlyTheLatest = exported(lost.takeLast(1))
        // The archive lacks the earlier lost transaction, which `a` no longer holds either.
        assertTrue(a.failure(ImportTransactionsFlow(onlyTheLatest, archives)) is MissingArtifactsException)
        // Failed so that a new request can be initiated.
        a.rpc(FailManualRecoveryFlow(onlyTheLatest, "incomplete"))

        val id = exported(lost)
        val (first, second) = lost.map { archived(id, "transactions", it.id) }
        // The second file now holds the first transaction under the wrong name.
        first.copyTo(second, overwrite = true)
        assertTrue(a.failure(ImportTransactionsFlow(id, archives)) is CorruptedArchiveException)
        first.delete()
        // With the first file gone, the archive's ids differ from the request's.
        assertTrue(a.failure(ImportTransactionsFlow(id, archives)).message!!.contains("don't match the recovery request"))
        // The failed imports leave the request still requested.
        assertEquals(id, a.rpc(GetRecoveryRequestsFlow(statuses = listOf(RecoveryStatusFlag.REQUESTED))).single().recoveryID.toString())
    }

    @Test
    fun `export refuses a destination that is not empty`() {
        val lost = loseOnA(1)
        val id = initiate(lost).recoveryID.toString()
        // A stray file makes the destination non-empty.
        File(archives, "$id/stray").apply { parentFile.mkdirs() }.writeText("")
        assertTrue(b.failure(ExportTransactionsFlow(id, archives)) is FilesystemVaultArchiveWriterException)
        assertEquals(RecoveryStatusFlag.REQUESTED, request(b).recoveryStatusFlag)
    }

    @Test
    fun `completing a manual recovery marks only the own request completed`() {
        val id = initiate(loseOnA(1)).recoveryID
        a.rpc(CompleteManualRecoveryFlow(id))
        assertEquals(RecoveryStatusFlag.COMPLETED, request(a).recoveryStatusFlag)
        // Completing changes only `a`'s copy of the request; `b` is not told.
        assertEquals(RecoveryStatusFlag.REQUESTED, request(b).recoveryStatusFlag)
        // A request that is already completed cannot be completed again.
        assertTrue(a.failure(CompleteManualRecoveryFlow(id)) is ManualRecoveryException)
    }

    @Test
    fun `failing a manual recovery fails it on both sides`() {
        val id = initiate(loseOnA(1)).recoveryID
        a.rpc(FailManualRecoveryFlow(id, "no longer needed"))
        assertEquals(RecoveryStatusFlag.FAILED to "no longer needed", request(a).let { it.recoveryStatusFlag to it.failureReason })
        // `b` is updated asynchronously, so its status is polled.
        while (request(b).recoveryStatusFlag != RecoveryStatusFlag.FAILED) Thread.sleep(50)
        assertEquals("The counterparty has failed this flow for the following reason: no longer needed", request(b).failureReason)
    }

    @Test
    fun `a fail reason must be shorter than 128 characters and defined`() {
        val id = initiate(loseOnA(1)).recoveryID
        assertTrue(a.failure(FailManualRecoveryFlow(id, "x".repeat(128))) is ManualRecoveryException)
        // U+0378 is an unassigned code point.
        assertTrue(a.failure(FailManualRecoveryFlow(id, "undefined \u0378")) is ManualRecoveryException)
        a.rpc(FailManualRecoveryFlow(id, "x".repeat(127)))
        assertEquals(RecoveryStatusFlag.FAILED, request(a).recoveryStatusFlag)
    }

    @Test
    fun `a fail from a party that is not on the request is refused`() {
        val request = initiate(loseOnA(1))
        // `c` stores its own request with the same id, naming `b`'s party.
        c.transaction { c.database().createManualRecoveryRequest(request.recoveryID, b.party, true, request.deserializedTransactionIDs) }
        c.rpc(FailManualRecoveryFlow(request.recoveryID, "not yours"))
        // Waits for any message from `c` to reach `b`, which must leave its request untouched.
        Thread.sleep(500)
        assertEquals(RecoveryStatusFlag.REQUESTED, request(b).recoveryStatusFlag)
    }

    @Test
    fun `a counterparty that refuses verification leaves the request failed and still returned`() {
        val others = network.recordTransaction(listOf(b, c))
        // `b` holds this transaction but `a` is not on it, so `b` refuses.
        val refused = a.rpc(InitiateManualRecoveryFlow(b.party, setOf(others.id.toString())))
        assertEquals(RecoveryStatusFlag.FAILED, refused.recoveryStatusFlag)
        assertTrue(refused.failureReason!!.contains("should not have access"))
        // `b` stores no request for a refused one.
        assertTrue(b.rpc(GetRecoveryRequestsFlow()).isEmpty())
    }
}
