// Stand-in for the node's network parameters storage, kept in the node's database (table node_network_parameters).
package net.corda.node.internal

import net.corda.core.crypto.SecureHash
import net.corda.core.internal.NetworkParametersStorage
import net.corda.core.internal.SignedDataWithCert
import net.corda.core.node.NetworkParameters
import net.corda.core.node.ServiceHub
import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.Lob
import javax.persistence.Table

/**
 * The network parameters a node holds, by hash.
 */
class DBNetworkParametersStorage(private val services: ServiceHub) : NetworkParametersStorage {
    /**
     * Here parameters_bytes holds the whole serialized signed parameters; the node's entity keeps
     * the raw parameters there and the epoch, signature and certificates in columns of their own.
     */
    @Entity
    @Table(name = "node_network_parameters")
    class PersistentNetworkParameters(
            @Id
            @Column(name = "hash", length = 64, nullable = false)
            val hash: String,

            @Lob
            @Column(name = "parameters_bytes", nullable = false)
            val parametersBytes: ByteArray
    ) {
        /** The signed parameters that [parametersBytes] hold. */
        val signedNetworkParameters: SignedDataWithCert<NetworkParameters> get() = parametersBytes.deserialize()
    }

    override fun lookupSigned(hash: SecureHash): SignedDataWithCert<NetworkParameters>? =
            services.withEntityManager { find(PersistentNetworkParameters::class.java, hash.toString()) }?.signedNetworkParameters

    override fun lookup(hash: SecureHash): NetworkParameters? = lookupSigned(hash)?.raw?.deserialize()

    override fun saveParameters(signedNetworkParameters: SignedDataWithCert<NetworkParameters>) = services.withEntityManager {
        val hash = signedNetworkParameters.id.toString()
        if (find(PersistentNetworkParameters::class.java, hash) == null) {
            persist(PersistentNetworkParameters(hash, signedNetworkParameters.serialize().bytes))
        }
    }
}
