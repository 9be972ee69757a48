// Stand-in for the node API's identities: an X.500 name, and the party that holds a key under it.
package net.corda.core.identity

import net.corda.core.serialization.CordaSerializable
import java.security.PublicKey

/**
 * The X.500 name of a party.
 */
@CordaSerializable
data class CordaX500Name(val organisation: String, val locality: String, val country: String) {
    override fun toString() = "O=$organisation, L=$locality, C=$country"
}

/**
 * A well-known party: its [name] and the key it signs with.
 */
@CordaSerializable
data class Party(val name: CordaX500Name, val owningKey: PublicKey) {
    override fun toString() = name.toString()
}
