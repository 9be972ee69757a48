// Stand-in for the node API's ledger structures: state references, states and the resolution failure.
package net.corda.core.contracts

import net.corda.core.crypto.SecureHash
import net.corda.core.flows.FlowException
import net.corda.core.identity.Party
import net.corda.core.serialization.CordaSerializable

/**
 * Points at output [index] of the transaction [txhash].
 */
@CordaSerializable
data class StateRef(val txhash: SecureHash, val index: Int)

/**
 * A state that a transaction creates, shared by its [participants].
 */
@CordaSerializable
data class ContractState(val participants: List<Party>)

/**
 * Thrown when a transaction, attachment or network parameters that a transaction names is not on the node.
 */
class TransactionResolutionException(val hash: SecureHash) : FlowException("Transaction resolution failure for $hash")
