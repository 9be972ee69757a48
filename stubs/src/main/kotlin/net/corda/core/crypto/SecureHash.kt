// Stand-in for the node API's SecureHash: a SHA-256 hash, printed and parsed as upper-case hex.
package net.corda.core.crypto

import net.corda.core.serialization.CordaSerializable
import java.security.MessageDigest
import java.util.HexFormat

/**
 * A SHA-256 hash. [toString] and [parse] round-trip through its upper-case hex form.
 */
@CordaSerializable
class SecureHash(val bytes: ByteArray) {
    override fun equals(other: Any?) = other is SecureHash && bytes.contentEquals(other.bytes)

    override fun hashCode() = bytes.contentHashCode()

    override fun toString(): String = HEX.formatHex(bytes)

    companion object {
        private val HEX = HexFormat.of().withUpperCase()

        /**
         * Parses the hex form of a SHA-256 hash; anything else throws IllegalArgumentException.
         */
        fun parse(str: String): SecureHash {
            require(str.length == 64) { "Not the hex form of a SHA-256 hash: $str" }
            return SecureHash(HEX.parseHex(str))
        }

        /** The SHA-256 hash of [bytes]. */
        fun sha256(bytes: ByteArray) = SecureHash(MessageDigest.getInstance("SHA-256").digest(bytes))
    }
}
