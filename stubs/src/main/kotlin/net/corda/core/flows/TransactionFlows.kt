// Stand-in for the node API's flows that send a transaction with what it depends on, and receive and record one.
package net.corda.core.flows

import co.paralleluniverse.fibers.Suspendable
import net.corda.core.crypto.SecureHash
import net.corda.core.internal.FetchDataFlow
import net.corda.core.internal.NetworkParametersStorage
import net.corda.core.internal.SignedDataWithCert
import net.corda.core.node.NetworkParameters
import net.corda.core.node.StatesToRecord
import net.corda.core.transactions.SignedTransaction
import net.corda.core.utilities.unwrap

/**
 * Sends [stx], then answers the counterparty's requests for what it depends on until the counterparty has all.
 */
open class SendTransactionFlow(private val otherSide: FlowSession, private val stx: SignedTransaction) : FlowLogic<Unit>() {
    private val dependencies = mutableSetOf<SecureHash>()

    @Suspendable
    override fun call() {
        addDependencies(stx)
        otherSide.send(stx)
        while (true) {
            val request = otherSide.receive<FetchDataFlow.Request>().unwrap { it }
            if (request !is FetchDataFlow.Request.Data) return
            verifyDataRequest(request)
            otherSide.send(request.hashes.map<SecureHash, Any> { id ->
                when (request.dataType) {
                    FetchDataFlow.DataType.TRANSACTION -> serviceHub.validatedTransactions.getTransaction(id)!!.also(::addDependencies)
                    FetchDataFlow.DataType.ATTACHMENT -> serviceHub.attachments.openAttachment(id)!!.open().use { it.readBytes() }
                    FetchDataFlow.DataType.PARAMETERS -> (serviceHub.networkParametersService as NetworkParametersStorage).lookupSigned(id)!!
                }
            })
        }
    }

    private fun addDependencies(tx: SignedTransaction) {
        dependencies += tx.tx.inputs.map { it.txhash } + tx.tx.attachments + listOfNotNull(tx.networkParametersHash)
    }

    /**
     * Refuses a request for anything that the transactions sent so far do not depend on.
     */
    @Suspendable
    protected open fun verifyDataRequest(dataRequest: FetchDataFlow.Request.Data) {
        val illegal = dataRequest.hashes - dependencies
        if (illegal.isNotEmpty()) throw FlowException("Illegal request for $illegal, which the sent transactions do not depend on")
    }
}

/**
 * Receives a transaction, fetches what this node lacks of it (input transactions recursively, attachments and network
 * parameters), then checks, verifies and records it.
 */
open class ReceiveTransactionFlow(
        private val otherSideSession: FlowSession,
        private val checkSufficientSignatures: Boolean = true,
        private val statesToRecord: StatesToRecord = StatesToRecord.NONE
) : FlowLogic<SignedTransaction>() {

    @Suspendable
    override fun call(): SignedTransaction {
        val stx = otherSideSession.receive<SignedTransaction>().unwrap { it }
        resolve(stx)
        otherSideSession.send(FetchDataFlow.Request.End)
        checkBeforeRecording(stx)
        stx.verify(serviceHub, checkSufficientSignatures)
        serviceHub.recordTransactions(statesToRecord != StatesToRecord.NONE, stx)
        return stx
    }

    @Suspendable
    private fun resolve(stx: SignedTransaction) {
        val attachments = stx.tx.attachments.filterNot { serviceHub.attachments.hasAttachment(it) }
        fetch<ByteArray>(attachments, FetchDataFlow.DataType.ATTACHMENT).forEach {
            serviceHub.attachments.importAttachment(it.inputStream(), FetchDataFlow::class.java.simpleName, null)
        }
        val parameters = listOfNotNull(stx.networkParametersHash).filter { serviceHub.networkParametersService.lookup(it) == null }
        fetch<SignedDataWithCert<NetworkParameters>>(parameters, FetchDataFlow.DataType.PARAMETERS).forEach {
            (serviceHub.networkParametersService as NetworkParametersStorage).saveParameters(it)
        }
        val inputs = stx.tx.inputs.map { it.txhash }.distinct().filter { serviceHub.validatedTransactions.getTransaction(it) == null }
        fetch<SignedTransaction>(inputs, FetchDataFlow.DataType.TRANSACTION).forEach {
            resolve(it)
            it.verify(serviceHub, true)
            serviceHub.recordTransactions(false, it)
        }
    }

    @Suspendable
    private fun <T> fetch(hashes: List<SecureHash>, dataType: FetchDataFlow.DataType): List<T> {
        if (hashes.isEmpty()) return emptyList()
        otherSideSession.send(FetchDataFlow.Request.Data(hashes, dataType))
        @Suppress("UNCHECKED_CAST")
        return otherSideSession.receive(List::class.java).unwrap { it as List<T> }
    }

    /**
     * Runs before the received transaction is verified and recorded; throw to refuse it.
     */
    @Suspendable
    protected open fun checkBeforeRecording(stx: SignedTransaction) = Unit
}
