// Stand-in for the node's flow state machine: each flow on a thread of its own, in a database transaction that commits
// at every suspension (send, receive, sleep) and at its end, and rolls back on failure; sessions as message queues.
package net.corda.node.services.statemachine

import co.paralleluniverse.fibers.Suspendable
import net.corda.core.flows.FlowException
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.FlowSession
import net.corda.core.flows.KilledFlowException
import net.corda.core.flows.StateMachineRunId
import net.corda.core.flows.UnexpectedFlowEndException
import net.corda.core.identity.Party
import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize
import net.corda.core.utilities.UntrustworthyData
import net.corda.node.internal.Node
import java.sql.Connection
import java.time.Duration
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * A flow running on [node]: its top-level [logic], with the subflows and sessions it opens.
 */
class FlowStateMachineImpl<T>(val id: StateMachineRunId, val logic: FlowLogic<T>, val node: Node) {
    /** Completes with the flow's result, or with the exception it ended with. */
    val resultFuture = CompletableFuture<T>()
    internal val sessions = CopyOnWriteArrayList<FlowSessionImpl>()
    private lateinit var connection: Connection
    private val thread = Thread(::run, "flow-$id").apply { isDaemon = true }

    @Volatile
    private var killed = false

    init {
        logic.stateMachine = this
    }

    internal fun start() {
        node.flows[id] = this
        thread.start()
    }

    private fun run() {
        current.set(this)
        val outcome = try {
            connection = node.openConnection()
            Node.currentTransaction.set(node to connection)
            Result.success(logic.call()).also { connection.commit() }
        } catch (e: Throwable) {
            if (::connection.isInitialized) connection.rollback()
            Result.failure(e)
        }
        if (::connection.isInitialized) connection.close()
        Node.currentTransaction.remove()
        current.remove()
        sessions.forEach { it.end(outcome.exceptionOrNull() as? FlowException) }
        node.flows.remove(id)
        outcome.fold(resultFuture::complete, resultFuture::completeExceptionally)
    }

    /**
     * A suspension: a killed flow ends here, any other commits its database work so far.
     */
    internal fun suspend() {
        if (killed) throw KilledFlowException(id)
        connection.commit()
    }

    internal fun sleep(duration: Duration) {
        suspend()
        val end = System.nanoTime() + duration.toNanos()
        while (System.nanoTime() < end) {
            if (killed) throw KilledFlowException(id)
            Thread.sleep(minOf(POLL_MILLIS, (end - System.nanoTime()) / 1_000_000 + 1))
        }
    }

    internal fun <M> await(queue: BlockingQueue<M>): M {
        while (true) {
            if (killed) throw KilledFlowException(id)
            queue.poll(POLL_MILLIS, TimeUnit.MILLISECONDS)?.let { return it }
        }
    }

    internal fun initiateFlow(party: Party, initiatingFlow: Class<*>): FlowSession =
            FlowSessionImpl(node.network.nodeOf(party), initiatingFlow).also {
                it.flow = this
                sessions += it
            }

    /** Ends the flow at its next suspension and returns once it has ended. */
    internal fun kill() {
        killed = true
        thread.join()
    }

    companion object {
        private const val POLL_MILLIS = 50L

        /** The flow running on this thread. */
        val current = ThreadLocal<FlowStateMachineImpl<*>>()
    }
}

/**
 * One side of a session with a flow on the [other] node. An initiating side starts the responder there with its first
 * message; messages to a stopped node wait until it starts.
 */
class FlowSessionImpl internal constructor(private val other: Node, private val initiatingFlow: Class<*>?) : FlowSession() {
    internal lateinit var flow: FlowStateMachineImpl<*>
    internal val inbox = LinkedBlockingQueue<Any>()
    internal var peer: FlowSessionImpl? = null
    private var initiated = initiatingFlow == null

    override val counterparty: Party get() = other.party

    @Suspendable
    override fun send(payload: Any) {
        flow.suspend()
        post(payload.serialize().bytes)
    }

    @Suspendable
    override fun <R : Any> receive(receiveType: Class<R>): UntrustworthyData<R> {
        flow.suspend()
        initiate()
        val message = flow.await(inbox)
        if (message is SessionEnd) {
            inbox.put(message)
            throw message.exception(counterparty)
        }
        @Suppress("UNCHECKED_CAST")
        return UntrustworthyData((message as ByteArray).deserialize<Any>() as R)
    }

    private fun initiate() {
        if (initiated) return
        initiated = true
        other.network.deliver(other) { other.startResponder(this, initiatingFlow!!) }
    }

    private fun post(message: Any) {
        initiate()
        other.network.deliver(other) { peer?.inbox?.put(message) }
    }

    /** Tells the counterparty that this side has ended, failing with [error] if any. */
    internal fun end(error: FlowException?) {
        if (initiated) post(SessionEnd(error?.javaClass?.name, error?.message))
    }
}

/**
 * The last message of a session; [errorClass] names the FlowException its sender failed with, if any.
 */
internal class SessionEnd(private val errorClass: String?, private val message: String?) {
    fun exception(counterparty: Party): Exception = errorClass?.let {
        try {
            Class.forName(it).getConstructor(String::class.java).newInstance(message) as FlowException
        } catch (e: ReflectiveOperationException) {
            FlowException(message)
        }
    } ?: UnexpectedFlowEndException("The flow of $counterparty has ended")
}
