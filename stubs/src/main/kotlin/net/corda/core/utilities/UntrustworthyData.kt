// Stand-in for the node API's wrapper of data that another party sent.
package net.corda.core.utilities

/**
 * Data received from another party, to be checked before it is used.
 */
class UntrustworthyData<out T>(val fromUntrustedWorld: T)

/** Checks the data with [validator] and returns what it returns. */
inline fun <T, R> UntrustworthyData<T>.unwrap(validator: (T) -> R): R = validator(fromUntrustedWorld)
