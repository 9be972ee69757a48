// Stand-in for the node API's flow framework: flow logic, sessions, their annotations and exceptions.
package net.corda.core.flows

import co.paralleluniverse.fibers.Suspendable
import net.corda.core.identity.Party
import net.corda.core.node.ServiceHub
import net.corda.core.utilities.UntrustworthyData
import net.corda.node.services.statemachine.FlowStateMachineImpl
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.time.Duration
import java.util.UUID
import kotlin.reflect.KClass

/** Marks a flow whose sessions start its [InitiatedBy] responder on the counterparty. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class InitiatingFlow

/** Marks the responder that a node starts for the first message of a [value] flow's session. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class InitiatedBy(val value: KClass<out FlowLogic<*>>)

/** Marks a flow that an RPC caller may start. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class StartableByRPC

/**
 * A failure that reaches the counterparties of the flow that throws it, with the same class and message.
 */
open class FlowException(message: String?, cause: Throwable?) : Exception(message, cause) {
    constructor(message: String?) : this(message, null)
}

/**
 * Thrown by a receive when the counterparty's flow has ended, or has failed other than by a [FlowException].
 */
class UnexpectedFlowEndException(message: String) : RuntimeException(message)

/**
 * Ends a killed flow at its next suspension.
 */
class KilledFlowException(id: StateMachineRunId) : RuntimeException("The flow $id has been killed")

/**
 * The id of a running flow.
 */
data class StateMachineRunId(val uuid: UUID) {
    override fun toString() = uuid.toString()
}

/**
 * A flow: [call] runs on a node, which it reaches through [serviceHub].
 */
abstract class FlowLogic<out T> {
    val logger: Logger = LoggerFactory.getLogger(javaClass)

    /** The running flow that this logic is part of. */
    lateinit var stateMachine: FlowStateMachineImpl<*>
        internal set

    private var parent: FlowLogic<*>? = null

    val serviceHub: ServiceHub get() = stateMachine.node.services

    val ourIdentity: Party get() = stateMachine.node.party

    @Suspendable
    abstract fun call(): T

    /**
     * Opens a session with [party]; its first message starts there the responder of the nearest [InitiatingFlow].
     */
    @Suspendable
    fun initiateFlow(party: Party): FlowSession {
        val initiating = generateSequence<FlowLogic<*>>(this) { it.parent }
                .first { it.javaClass.isAnnotationPresent(InitiatingFlow::class.java) }
        return stateMachine.initiateFlow(party, initiating.javaClass)
    }

    /**
     * Runs [subLogic] as part of this flow and returns its result.
     */
    @Suspendable
    open fun <R> subFlow(subLogic: FlowLogic<R>): R {
        subLogic.stateMachine = stateMachine
        subLogic.parent = this
        return subLogic.call()
    }

    companion object {
        /** The top-level flow running on this thread, if any. */
        val currentTopLevel: FlowLogic<*>? get() = FlowStateMachineImpl.current.get()?.logic

        /**
         * Suspends the current flow for [duration], committing its database work so far.
         */
        @Suspendable
        @JvmStatic
        fun sleep(duration: Duration) = checkNotNull(FlowStateMachineImpl.current.get()) { "Only a flow can sleep" }.sleep(duration)
    }
}

/**
 * A session between a flow and a flow on the [counterparty] node.
 */
abstract class FlowSession {
    abstract val counterparty: Party

    @Suspendable
    abstract fun send(payload: Any)

    @Suspendable
    abstract fun <R : Any> receive(receiveType: Class<R>): UntrustworthyData<R>

    @Suspendable
    inline fun <reified R : Any> receive(): UntrustworthyData<R> = receive(R::class.java)

    @Suspendable
    inline fun <reified R : Any> sendAndReceive(payload: Any): UntrustworthyData<R> {
        send(payload)
        return receive(R::class.java)
    }
}
