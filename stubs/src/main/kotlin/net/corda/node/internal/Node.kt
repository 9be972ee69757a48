// Stand-in for a node: its identity, database, storage, the CorDapp's services, responders and schemas, and its flows.
package net.corda.node.internal

import com.typesafe.config.ConfigFactory
import io.github.classgraph.ClassGraph
import net.corda.core.cordapp.Cordapp
import net.corda.core.cordapp.CordappContext
import net.corda.core.crypto.SecureHash
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.FlowSession
import net.corda.core.flows.InitiatedBy
import net.corda.core.flows.StartableByRPC
import net.corda.core.flows.StateMachineRunId
import net.corda.core.identity.CordaX500Name
import net.corda.core.identity.Party
import net.corda.core.internal.NetworkParametersStorage
import net.corda.core.node.AppServiceHub
import net.corda.core.node.NodeInfo
import net.corda.core.node.services.CordaService
import net.corda.core.node.services.IdentityService
import net.corda.core.node.services.NetworkMapCache
import net.corda.core.schemas.MappedSchema
import net.corda.core.transactions.SignedTransaction
import net.corda.core.transactions.TransactionSignature
import net.corda.node.internal.DBNetworkParametersStorage.PersistentNetworkParameters
import net.corda.node.services.persistence.DBTransactionStorage
import net.corda.node.services.persistence.DBTransactionStorage.DBTransaction
import net.corda.node.services.persistence.NodeAttachmentService
import net.corda.node.services.persistence.NodeAttachmentService.DBAttachment
import net.corda.node.services.statemachine.FlowSessionImpl
import net.corda.node.services.statemachine.FlowStateMachineImpl
import net.corda.node.services.statemachine.SessionEnd
import org.hibernate.cfg.AvailableSettings
import org.hibernate.cfg.Configuration
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.security.Signature
import java.sql.Connection
import java.sql.DriverManager
import java.util.Properties
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import javax.persistence.AttributeConverter
import javax.persistence.EntityManager

/** The platform version of this node. */
const val PLATFORM_VERSION = 1

/**
 * A node of [network], named [name], keeping its files in [directory] and its data in the database at [jdbcUrl].
 */
class Node internal constructor(val network: Network, name: CordaX500Name, val directory: Path, private val jdbcUrl: String) : AutoCloseable {
    private val keyPair = KeyPairGenerator.getInstance("EC").generateKeyPair()

    /** This node's identity. */
    val party = Party(name, keyPair.public)

    /** The CorDapp's config file of this node, HOCON, read anew on every access to the config. */
    val configFile: Path = Files.createDirectories(directory).resolve("cordapp.conf")

    private val sessionFactory = Configuration().apply {
        (listOf(DBTransaction::class.java, DBAttachment::class.java, PersistentNetworkParameters::class.java) +
                Cordapps.schemas.flatMap { it.mappedTypes }).forEach { addAnnotatedClass(it) }
        addAttributeConverter(PartyConverter(network), true)
        setProperty(AvailableSettings.URL, jdbcUrl)
        setProperty(AvailableSettings.HBM2DDL_AUTO, "update")
        setProperty(AvailableSettings.ALLOW_UPDATE_OUTSIDE_TRANSACTION, "true")
    }.buildSessionFactory()

    /** This node's services, as its flows and CorDapp services see them. */
    val services: AppServiceHub = Services()

    internal val flows = ConcurrentHashMap<StateMachineRunId, FlowStateMachineImpl<*>>()

    /** Whether the node takes messages; set under the network's lock. */
    internal var running = true
    internal val pending = mutableListOf<() -> Unit>()

    private val cordaServices: Map<Class<*>, Any>

    init {
        transaction { (services.networkParametersService as NetworkParametersStorage).saveParameters(network.networkParameters) }
        cordaServices = Cordapps.services.associateWith { it.getConstructor(AppServiceHub::class.java).newInstance(services) }
    }

    /**
     * Starts [logic] as an RPC caller does: only a flow annotated [StartableByRPC], on a running node.
     */
    fun <T> startFlow(logic: FlowLogic<T>): CompletableFuture<T> {
        require(logic.javaClass.isAnnotationPresent(StartableByRPC::class.java)) { "${logic.javaClass.name} is not startable by RPC" }
        check(running) { "$party is stopped" }
        return FlowStateMachineImpl(StateMachineRunId(UUID.randomUUID()), logic, this).also { it.start() }.resultFuture
    }

    /**
     * Kills the flow with the run id [id], as an RPC killFlow does, and returns once it has ended; false when no such
     * flow runs.
     */
    fun killFlow(id: StateMachineRunId): Boolean = flows[id]?.kill() != null

    /** Stops taking messages; those sent to the node wait until it starts. */
    fun stop() = synchronized(network) { running = false }

    /** Takes the messages that waited, then every message as it comes. */
    fun start() = synchronized(network) {
        running = true
        pending.forEach { it() }
        pending.clear()
    }

    internal fun startResponder(initiator: FlowSessionImpl, initiatingFlow: Class<*>) {
        val responder = Cordapps.responders[initiatingFlow] ?: return initiator.inbox.put(SessionEnd(null, null))
        val session = FlowSessionImpl(initiator.flow.node, null)
        session.peer = initiator
        initiator.peer = session
        val logic = responder.getConstructor(FlowSession::class.java).newInstance(session) as FlowLogic<*>
        session.flow = FlowStateMachineImpl(StateMachineRunId(UUID.randomUUID()), logic, this)
        session.flow.sessions += session
        session.flow.start()
    }

    /** Deletes the transaction [id] from this node, as a node that loses it; false when the node does not hold it. */
    fun deleteTransaction(id: SecureHash): Boolean = transaction {
        services.withEntityManager { find(DBTransaction::class.java, id.toString())?.let { remove(it) } != null }
    }

    /** The ids of the transactions this node holds. */
    fun transactionIds(): List<SecureHash> = transaction {
        services.withEntityManager {
            createQuery("select txId from DBTransactionStorage\$DBTransaction", String::class.java).resultList.map(SecureHash::parse)
        }
    }

    /**
     * Runs [block] in the database transaction that is current on this thread for this node, or else in one of its
     * own that commits at its end and rolls back on failure.
     */
    fun <T> transaction(block: () -> T): T {
        val outer = currentTransaction.get()
        if (outer?.first === this) return block()
        return openConnection().use { connection ->
            currentTransaction.set(this to connection)
            try {
                block().also { connection.commit() }
            } catch (e: Throwable) {
                connection.rollback()
                throw e
            } finally {
                currentTransaction.set(outer)
            }
        }
    }

    internal fun openConnection(): Connection = DriverManager.getConnection(jdbcUrl).apply { autoCommit = false }

    /** This node's signature over a transaction id. */
    fun sign(id: SecureHash) = TransactionSignature(party.owningKey, Signature.getInstance(TransactionSignature.SIGNATURE_ALGORITHM).run {
        initSign(keyPair.private)
        update(id.bytes)
        sign()
    })

    override fun close() = sessionFactory.close()

    override fun toString() = party.name.organisation

    private inner class Services : AppServiceHub, IdentityService, NetworkMapCache {
        override val validatedTransactions = DBTransactionStorage(this)
        override val attachments = NodeAttachmentService(this)
        override val networkParametersService = DBNetworkParametersStorage(this)
        override val identityService get() = this
        override val networkMapCache get() = this
        override val myInfo get() = NodeInfo(listOf(party), PLATFORM_VERSION)
        override val allNodes get() = network.nodes.map { it.services.myInfo }
        override val appContext get() = CordappContext(Cordapps.cordapp, ConfigFactory.parseFile(configFile.toFile()))

        override fun <T : Any> cordaService(type: Class<T>): T =
                type.cast(cordaServices[type] ?: throw IllegalArgumentException("${type.name} is not a service of this node"))

        override fun recordTransactions(notifyVault: Boolean, vararg txs: SignedTransaction) = txs.forEach(validatedTransactions::addTransaction)

        override fun <T> withEntityManager(block: EntityManager.() -> T): T = transaction {
            sessionFactory.withOptions().connection(jdbcSession()).openSession().use { session -> session.block().also { session.flush() } }
        }

        override fun jdbcSession(): Connection = currentTransaction.get()?.takeIf { it.first === this@Node }?.second
                ?: throw IllegalStateException("No database transaction of $party is open")

        override fun partiesFromName(query: String, exactMatch: Boolean) = network.nodes.map { it.party }.filter {
            if (exactMatch) query == it.name.toString() || query == it.name.organisation else it.name.toString().contains(query, true)
        }.toSet()
    }

    companion object {
        /** The node and connection of the database transaction open on this thread. */
        internal val currentTransaction = ThreadLocal<Pair<Node, Connection>>()
    }
}

/**
 * The CorDapp classes that every node loads, found once by scanning [CORDAPP_PACKAGE].
 */
private object Cordapps {
    const val CORDAPP_PACKAGE = "com.r3.dr"
    private val scan = ClassGraph().enableClassInfo().enableAnnotationInfo().acceptPackages(CORDAPP_PACKAGE).scan()
    val services: List<Class<*>> = scan.getClassesWithAnnotation(CordaService::class.java.name).loadClasses()
    val responders: Map<Class<*>, Class<*>> = scan.getClassesWithAnnotation(InitiatedBy::class.java.name).loadClasses()
            .associateBy { it.getAnnotation(InitiatedBy::class.java).value.java }
    val schemas: List<MappedSchema> = scan.getSubclasses(MappedSchema::class.java.name).loadClasses()
            .map { it.getDeclaredConstructor().newInstance() as MappedSchema }
    val cordapp = Properties().run {
        Cordapps::class.java.getResourceAsStream("/cordapp.properties")?.use { load(it) }
        Cordapp(Cordapp.Info(getProperty("shortName"), getProperty("vendor"), getProperty("version")))
    }
}

/**
 * Stores a [Party] column as the party's X.500 name.
 */
private class PartyConverter(private val network: Network) : AttributeConverter<Party, String> {
    override fun convertToDatabaseColumn(attribute: Party?) = attribute?.name?.toString()

    override fun convertToEntityAttribute(dbData: String?) = dbData?.let { name -> network.nodes.single { it.party.name.toString() == name }.party }
}
