// Stand-in for the node API's serialization: Kryo writes any object graph, java.io.Serializable or not, to bytes.
package net.corda.core.serialization

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.esotericsoftware.kryo.serializers.DefaultSerializers
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy
import net.corda.core.crypto.SecureHash
import org.objenesis.strategy.StdInstantiatorStrategy
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.UUID

/**
 * Marks a class whose instances are sent between nodes or stored.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class CordaSerializable

/**
 * Where serialized bytes are meant to go; every context writes the same bytes here.
 */
class SerializationContext

/**
 * The serialization contexts.
 */
object SerializationDefaults {
    val STORAGE_CONTEXT = SerializationContext()
}

/**
 * The serialized bytes of a [T].
 */
class SerializedBytes<T : Any>(val bytes: ByteArray) {
    /** The SHA-256 hash of [bytes]. */
    val hash: SecureHash get() = SecureHash.sha256(bytes)
}

/**
 * Base of a service of which a node holds a single instance.
 */
abstract class SingletonSerializeAsToken

/**
 * Serializes this object, with its class, to bytes.
 */
@Suppress("UNUSED_PARAMETER")
fun <T : Any> T.serialize(context: SerializationContext = SerializationDefaults.STORAGE_CONTEXT): SerializedBytes<T> =
        Output(256, -1).use { output ->
            kryo.get().writeClassAndObject(output, this)
            SerializedBytes(output.toBytes())
        }

/**
 * Reads back an object that [serialize] wrote.
 */
@Suppress("UNUSED_PARAMETER")
inline fun <reified T : Any> ByteArray.deserialize(context: SerializationContext = SerializationDefaults.STORAGE_CONTEXT): T =
        readClassAndObject(this) as T

/**
 * Reads back the object these bytes hold.
 */
inline fun <reified T : Any> SerializedBytes<T>.deserialize(context: SerializationContext = SerializationDefaults.STORAGE_CONTEXT): T =
        bytes.deserialize(context)

@PublishedApi
internal fun readClassAndObject(bytes: ByteArray): Any = Input(bytes).use { kryo.get().readClassAndObject(it) }

private val kryo = ThreadLocal.withInitial {
    Kryo().apply {
        isRegistrationRequired = false
        instantiatorStrategy = DefaultInstantiatorStrategy(StdInstantiatorStrategy())
        addDefaultSerializer(PublicKey::class.java, PublicKeySerializer)
        addDefaultSerializer(UUID::class.java, DefaultSerializers.UUIDSerializer::class.java)
    }
}

/** Writes a public key as its algorithm and X.509 encoding. */
private object PublicKeySerializer : Serializer<PublicKey>() {
    override fun write(kryo: Kryo, output: Output, key: PublicKey) {
        output.writeString(key.algorithm)
        output.writeInt(key.encoded.size)
        output.writeBytes(key.encoded)
    }

    override fun read(kryo: Kryo, input: Input, type: Class<out PublicKey>): PublicKey {
        val algorithm = input.readString()
        return KeyFactory.getInstance(algorithm).generatePublic(X509EncodedKeySpec(input.readBytes(input.readInt())))
    }
}
