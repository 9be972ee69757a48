package com.r3.dr.ledgerrecover.app

import com.r3.dr.common.persistence.ContentFlusher
import net.corda.core.flows.FlowLogic
import net.corda.node.internal.Network
import net.corda.node.internal.Node
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.assertThrows
import java.nio.file.Files
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

/**
 * Each test gets a network of PartyA, PartyB and PartyC, and starts flows on it as an RPC caller does.
 */
abstract class NetworkTest(jdbcUrls: Map<String, String> = emptyMap()) {
    protected val network = Network(listOf("PartyA", "PartyB", "PartyC"), Files.createTempDirectory("nodes"), jdbcUrls)
    protected val a = network.node("PartyA")
    protected val b = network.node("PartyB")
    protected val c = network.node("PartyC")

    @AfterEach
    fun closeNetwork() = network.close()

    protected fun <T> Node.rpc(flow: FlowLogic<T>): T = startFlow(flow).get(60, TimeUnit.SECONDS)

    protected fun Node.failure(flow: FlowLogic<*>): Throwable = assertThrows<ExecutionException> { rpc(flow) }.cause!!

    protected fun Node.config(text: String) = Files.writeString(configFile, text)

    /** The node's DatabaseService outside a flow, where there is no flow sleep to flush with. */
    protected fun Node.database() = DatabaseService(services, object : ContentFlusher { override fun flush() = Unit })

    /** Records [count] transactions between PartyA and PartyB, then deletes them from PartyA and reconciles it. */
    protected fun loseOnA(count: Int, attachment: ByteArray? = null) = List(count) { network.recordTransaction(listOf(a, b), attachment) }.also {
        it.forEach { stx -> a.deleteTransaction(stx.id) }
        a.rpc(com.r3.dr.ledgersync.app.flows.RefreshReconciliationStatusesFlow())
    }
}
