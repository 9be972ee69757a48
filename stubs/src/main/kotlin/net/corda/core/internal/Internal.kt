// Stand-in for the node API's internals that the CorDapp reaches: data requests, signed data, parameter storage, helpers.
package net.corda.core.internal

import net.corda.core.crypto.SecureHash
import net.corda.core.node.NetworkParameters
import net.corda.core.node.services.NetworkParametersService
import net.corda.core.serialization.CordaSerializable
import net.corda.core.serialization.SerializedBytes

/**
 * The requests with which a receiving flow asks for what a transaction depends on.
 */
object FetchDataFlow {
    @CordaSerializable
    sealed class Request {
        /** Asks for the [hashes] of one [dataType]. */
        data class Data(val hashes: List<SecureHash>, val dataType: DataType) : Request()

        /** Says that nothing more is needed. */
        object End : Request()
    }

    @CordaSerializable
    enum class DataType { TRANSACTION, ATTACHMENT, PARAMETERS }
}

/**
 * Serialized data with its signature; [id] is the hash of the [raw] bytes.
 */
@CordaSerializable
class SignedDataWithCert<T : Any>(val raw: SerializedBytes<T>, val sig: ByteArray) {
    val id: SecureHash get() = raw.hash
}

/**
 * The node's store of network parameters.
 */
interface NetworkParametersStorage : NetworkParametersService {
    fun lookupSigned(hash: SecureHash): SignedDataWithCert<NetworkParameters>?

    fun saveParameters(signedNetworkParameters: SignedDataWithCert<NetworkParameters>)
}

/**
 * Returns null for no element, the element for one, and throws IllegalArgumentException for more.
 */
fun <T> Iterable<T>.noneOrSingle(): T? {
    val iterator = iterator()
    if (!iterator.hasNext()) return null
    val single = iterator.next()
    require(!iterator.hasNext()) { "More than one element" }
    return single
}

/** The sum of [selector] over the elements, as a Long. */
inline fun <T> Iterable<T>.sumByLong(selector: (T) -> Long): Long = fold(0L) { sum, element -> sum + selector(element) }
