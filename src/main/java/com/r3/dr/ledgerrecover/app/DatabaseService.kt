package com.r3.dr.ledgerrecover.app

import co.paralleluniverse.fibers.Suspendable

import com.r3.dr.common.persistence.ContentFlusher
import com.r3.dr.common.persistence.FlowSleepFlusher
import com.r3.dr.common.persistence.NodeDatabaseRepository
import com.r3.dr.ledgerrecover.app.exceptions.DatabaseServiceException
import com.r3.dr.ledgerrecover.app.exceptions.MultipleRecoveryRecordsException
import com.r3.dr.ledgerrecover.app.exceptions.RecoveryAlreadyInprogressException
import com.r3.dr.ledgerrecover.app.exceptions.RecoveryNotFoundException

import java.time.Duration
import java.util.UUID

import net.corda.core.crypto.SecureHash
import net.corda.core.flows.StateMachineRunId
import net.corda.core.identity.Party
import net.corda.core.internal.noneOrSingle
import net.corda.core.node.ServiceHub
import net.corda.core.serialization.SerializationDefaults
import net.corda.core.serialization.serialize
import net.corda.node.internal.DBNetworkParametersStorage.PersistentNetworkParameters
import net.corda.node.services.persistence.DBTransactionStorage.DBTransaction
import net.corda.node.services.persistence.NodeAttachmentService.DBAttachment

import org.apache.logging.log4j.LogManager

/**
 * Recovery bookkeeping and artifact lookups against the node database. Writes go through the
 * entity manager and are then flushed with the given ContentFlusher, FlowSleepFlusher by default.
 */
class DatabaseService(
        /** a handle to the node's ServiceHub. */
        private val serviceHub: ServiceHub,
        private val flusher: ContentFlusher = FlowSleepFlusher()
) {


    /**
     * Returns the size of the transaction in bytes.
     *
     * @param id cordapp transaction's id that can be found inside [StateRef]
     *
     * @return size of transaction in bytes
     */
    fun getSizeOfTransaction(id: SecureHash) : Long {
        // The database product is read from JDBC metadata on every call to choose the size query.
        val jdbc = serviceHub.jdbcSession()
        val metaData = jdbc.metaData
        val dbType = metaData.databaseProductName
        // Non-PostgreSQL databases keep the bytes inline, so HQL length() on the column gives the
        // size directly. PostgreSQL needs the pg_largeobject join instead.
        return if (isPostgres(dbType)) getSizeOfTransactionPostgres(id) else getSizeOfTransactionNonPostgres(id)
    }

    private fun getSizeOfTransactionNonPostgres(id: SecureHash): Long {
        return serviceHub.withEntityManager {
            // HQL addresses the mapped entity by its nested class name, written with an escaped
            // '$'. It does not use the table name.
            val tableName = "DBTransactionStorage\$DBTransaction"
            val hqlQuery = """
            select cast(length(TRANSACTION_VALUE) as long)
            from $tableName
            where tx_id= :id
            """.trimIndent()
            val query = createQuery(hqlQuery)
                .setParameter("id", id.toString())
            // noneOrSingle gives null when there is no row, which becomes 0. More than one row for
            // the same id is not turned into a size.
            query.resultList.noneOrSingle() as Long? ?: 0
        }
    }

    private fun getSizeOfTransactionPostgres(id: SecureHash): Long {
        val logger = LogManager.getContext().getLogger(javaClass.canonicalName)
        val jdbc = serviceHub.jdbcSession()
        val tableName = "node_transactions"
        // In PostgreSQL the TRANSACTION_VALUE column holds only the large-object id, so the size
        // is the sum of that object's pages in pg_largeobject. For example, a 5000-byte value
        // stored in 2048-byte pages gives 2048 + 2048 + 904 = 5000.
        val queryStatement = jdbc.prepareStatement(
            "SELECT sum(length(lo.data)) " +
                "FROM $tableName t, pg_largeobject lo " +
                "WHERE t.tx_id= '$id' " +
                "AND lo.loid = t.transaction_value")
        return try {
            val resultSet = queryStatement.executeQuery()
            // A sum over no rows still returns one row holding NULL, and getLong reports SQL NULL
            // as 0. So a missing transaction normally yields 0 here without reaching the catch
            // block.
            resultSet.next()
            resultSet.getLong(1)
        } catch (ex: Exception) {
            // a transaction that is not stored at all is reported with size 0
            val nodeDatabaseRepository = NodeDatabaseRepository(serviceHub)
            // The existence check runs only after the size query fails. Failure on a stored
            // transaction is raised as DatabaseServiceException, and failure on an absent one
            // falls through to 0.
            if (nodeDatabaseRepository.hasTransaction(id)) {
                val msg = "Transaction does exist, however the size could not be retrieved from pg_largeobject table: " +
                    "${id}, reason: ${ex.message}."
                logger.error(msg)
                throw DatabaseServiceException(msg, ex)
            }
            0
        } finally {
            queryStatement.close()
        }
    }


    /**
     * Returns the size of the attachment in bytes.
     *
     * @param id cordapp attachment's id that can be found inside [StateRef]
     *
     * @return size of attachment in bytes
     */
    fun getSizeOfAttachment(id: SecureHash) : Long {
        val jdbc = serviceHub.jdbcSession()
        val metaData = jdbc.metaData
        val dbType = metaData.databaseProductName
        return if (isPostgres(dbType)) getSizeOfAttachmentPostgres(id) else getSizeOfAttachmentNonPostgres(id)
    }

    private fun getSizeOfAttachmentNonPostgres(id: SecureHash): Long {
        return serviceHub.withEntityManager {
            val tableName = "NodeAttachmentService\$DBAttachment"
            val hqlQuery = """
            select cast(length(CONTENT) as long)
            from $tableName
            where att_id= :id
            """.trimIndent()
            val query = createQuery(hqlQuery)
                .setParameter("id", id.toString())
            query.resultList.noneOrSingle() as Long? ?: 0
        }
    }

    private fun getSizeOfAttachmentPostgres(id: SecureHash): Long {
        val logger = LogManager.getContext().getLogger(javaClass.canonicalName)
        val jdbc = serviceHub.jdbcSession()
        val tableName = "node_attachments"
        // Same large-object summing as for transactions, keyed on node_attachments.content.
        val queryStatement = jdbc.prepareStatement(
            "SELECT sum(length(lo.data)) " +
                "FROM $tableName t, pg_largeobject lo " +
                "WHERE t.att_id= '$id' " +
                "AND lo.loid = t.content")
        return try {
            val resultSet = queryStatement.executeQuery()
            resultSet.next()
            resultSet.getLong(1)
        } catch (ex: Exception) {
            // an attachment that is not stored at all is reported with size 0
            val nodeDatabaseRepository = NodeDatabaseRepository(serviceHub)
            if (nodeDatabaseRepository.hasAttachment(id)) {
                val msg = "Attachment does exist, however the size could not be retrieved from pg_largeobject: " +
                    "${id}, reason: ${ex.message}."
                logger.error(msg)
                throw DatabaseServiceException(msg, ex)
            }
            0
        } finally {
            queryStatement.close()
        }
    }


    /**
     * Returns the size of the NetworkParameter in bytes.
     *
     * @param id Corda's permissioned NetworkParameter hash that can be found inside [NetworkParameters]
     *
     * @return size of NetworkParameter in bytes
     */
    fun getSizeOfNetworkParameters(id: SecureHash) : Long {
        val jdbc = serviceHub.jdbcSession()
        val metaData = jdbc.metaData
        val dbType = metaData.databaseProductName
        return if (isPostgres(dbType)) getSizeOfNetworkParametersPostgres(id) else getSizeOfNetworkParametersNonPostgres(id)
    }

    /**
     * The comparison ignores case, so any casing of the driver's product name "PostgreSQL" selects
     * the large-object path.
     */
    private fun isPostgres(dbType: String) = "PostgreSQL".equals(dbType, ignoreCase = true)

    private fun getSizeOfNetworkParametersNonPostgres(id: SecureHash): Long {
        return serviceHub.withEntityManager {
            val tableName = "DBNetworkParametersStorage\$PersistentNetworkParameters"
            val hqlQuery = """
            select cast(length(PARAMETERS_BYTES) as long)
            from $tableName
            where ${PersistentNetworkParameters::hash.name}= :id
            """.trimIndent()
            val query = createQuery(hqlQuery)
                .setParameter("id", id.toString())
            query.resultList.noneOrSingle() as Long? ?: 0
        }
    }

    private fun getSizeOfNetworkParametersPostgres(id: SecureHash): Long {
        val logger = LogManager.getContext().getLogger(javaClass.canonicalName)
        val jdbc = serviceHub.jdbcSession()
        val tableName = "node_network_parameters"
        val queryStatement = jdbc.prepareStatement(
            "SELECT sum(length(lo.data)) " +
                "FROM $tableName t, pg_largeobject lo " +
                "WHERE t.${PersistentNetworkParameters::hash.name}= '$id' " +
                "AND lo.loid = t.parameters_bytes")
        return try {
            val resultSet = queryStatement.executeQuery()
            resultSet.next()
            resultSet.getLong(1)
        } catch (ex: Exception) {
            // network parameters that are not stored at all are reported with size 0
            val nodeDatabaseRepository = NodeDatabaseRepository(serviceHub)
            if (nodeDatabaseRepository.hasNetworkParameter(id)) {
                val msg = "NetworkParameter does exist, however the size could not be retrieved from pg_largeobject: " +
                    "${id}, reason: ${ex.message}."
                logger.error(msg)
                throw DatabaseServiceException(msg, ex)
            }
            0
        } finally {
            queryStatement.close()
        }
    }


    /**
     * Returns the cumulative size of all recovery operations done in the `timeWindow`
     *
     * @param party requester or recoveree of the recovery operation
     * @param isRequester whether the node is the requester
     * @param timeWindow starting from now() and going backwards
     *
     * @return cumulative size of all recovery operations done in the `timeWindow`.
     */
    fun getSizeOfRecoveryLogsInTimewindow(party: Party, isRequester: Boolean, timeWindow: Duration): Long {
        // The cutoff is now minus the window, in epoch milliseconds. For example, a 1-hour window
        // at now = 10,000,000 gives cutoff 6,400,000, and entries with time >= 6,400,000 are
        // counted.
        return getSizeOfRecoveryLogsAfter(party, isRequester, System.currentTimeMillis() - timeWindow.toMillis())
    }

    /**
     * Returns the cumulative size of all recovery operations made after `cutoffTime`
     *
     * @param party requester or recoveree of the recovery operation
     * @param isRequester whether the node is the requester
     * @param cutoffTime any transaction found after this cut off time is included in the measurement
     *
     * @return cumulative size of all recovery operations made after `cutoffTime`.
     */
    fun getSizeOfRecoveryLogsAfter(party: Party, isRequester: Boolean, cutoffTime: Long): Long {
        return serviceHub.withEntityManager {
            val hqlQuery = """
                select sum(a.${RecoveryLog::sizeInBytes.name})
                from RecoveryLog a, 
                    RecoveryRequest b 
                where a.${RecoveryLog::recoveryRequest.name} = b
                    and time >= :xcutoffTime
                    and b.${RecoveryRequest::isRequester.name} = :xisRequester
                    and b.${RecoveryRequest::party.name} = :xparty
            """.trimIndent()
            val query = createQuery(hqlQuery)
                .setParameter("xisRequester", isRequester)
                .setParameter("xparty", party)
                .setParameter("xcutoffTime", cutoffTime)
            // SUM over no matching logs returns null, which is reported as 0.
            query.singleResult as Long? ?: 0
        }
    }

    @Suspendable
    fun createRecoveryLog(recoveryRequest: RecoveryRequest, artifactID: SecureHash, artifactType: RecoveryArtifactType, size: Long) {
        val recoveryLog = RecoveryLog(
            recoveryRequest = recoveryRequest,
            artifactID = artifactID.toString(),
            artifactType = artifactType,
            sizeInBytes = size)
        // Every write in this class is followed by flusher.flush() once the entity-manager block
        // has returned.
        serviceHub.withEntityManager { persist(recoveryLog) }
        flusher.flush()
    }

    /** 
     * return a list of  [RecoveryLog] of all recovery operations made after `cutoffTime`. Beware, this can produce 
     * a very large number of objects.
     *
     * @param party requester or recoveree of the recovery operation
     * @param isRequester whether the node is the requester
     * @param cutoffTime any transaction found after this cut off time is included in the measurement
     *
     * @return list of [RecoveryLog] based on the criteria above.
     */
    fun getRecoveryLogsAfter(party: Party, isRequester: Boolean, cutoffTime: Long): List<RecoveryLog> {
        return serviceHub.withEntityManager {
            val hqlQuery = """
                select a
                from RecoveryLog a, 
                    RecoveryRequest b
                where a.${RecoveryLog::recoveryRequest.name} = b
                    and time >= :cutoffTime
                    and b.${RecoveryRequest::isRequester.name} = :xisRequester
                    and b.${RecoveryRequest::party.name} = :xparty
            """.trimIndent()
            val query = createQuery(hqlQuery)
                .setParameter("xisRequester", isRequester)
                .setParameter("xparty", party)
                .setParameter("cutoffTime", cutoffTime)
            // Null rows are dropped before the cast, so the list holds only RecoveryLog entities.
            query.resultList.filterNotNull().map { it as RecoveryLog }
        }
    }

    /**
     * return a list of  [RecoveryLog] of all recovery operations done inside the `timeWindow`
     *
     * @param party requester or recoveree of the recovery operation
     * @param isRequester whether the node is the requester
     * @param timeWindow starting from now() and going backwards
     *
     * @return list of recovery operations done inside `timeWindow`.
     */
    fun getRecoveryLogInWindow(party: Party, isRequester: Boolean, timeWindow: Duration): List<RecoveryLog> {
        return getRecoveryLogsAfter(party, isRequester, System.currentTimeMillis() - timeWindow.toMillis())
    }

    /**
     * returns the number of (automatic) recovery requests inside the `timeWindow`
     *
     * @param party requester or recoveree of the recovery operation
     * @param isRequester whether the node is the requester
     * @param timeWindow starting from now() and going backwards
     */
    fun getNumberOfAutomaticRecoveryRequestsInWindow(party: Party, isRequester: Boolean, timeWindow: Duration): Int {
        return getNumberOfAutomaticRecoveryRequestsAfter(party, isRequester, System.currentTimeMillis() - timeWindow.toMillis())
    }

    /**
     * returns the number of (automatic) recovery requests made after `cutoffTime`. Manual requests are not counted.
     *
     * @param party requester or recoveree of the recovery operation
     * @param isRequester whether the node is the requester
     * @param cutoffTime any transaction found after this cut off time is included in the measurement
     */
    fun getNumberOfAutomaticRecoveryRequestsAfter(party: Party, isRequester: Boolean, cutoffTime: Long): Int {
        return serviceHub.withEntityManager {
            val hqlQuery = """
                select cast(count(*) as int)
                from RecoveryRequest
                where time_started >= :xcutoffTime
                    and ${RecoveryRequest::isRequester.name} = :xisRequester
                    and ${RecoveryRequest::party.name} = :xparty
                    and ${RecoveryRequest::isManual.name} = false
            """.trimIndent()
            val query = createQuery(hqlQuery)
                .setParameter("xisRequester", isRequester)
                .setParameter("xparty", party)
                .setParameter("xcutoffTime", cutoffTime)
            // COUNT always returns one row, so the cast to Int never sees null, and no matches
            // give 0.
            query.singleResult as Int
        }
    }

    /**
     * Generate and persist an automatic [RecoveryRequest] against `party`.
     *
     * @param party requester or recoveree of the recovery operation
     * @param isRequester whether the node is the requester
     * @param transactionIds list of transaction that is reported missing
     * @param stateMachineRunId the running flowId that this operation is tied to
     *
     */
    @Suspendable
    fun createAutomaticRecoveryRequest(
            party: Party,
            isRequester: Boolean,
            transactionIds: Set<SecureHash> = emptySet(),
            stateMachineRunId: StateMachineRunId): RecoveryRequest {
        val uuid = UUID.randomUUID()
        // Automatic requests start IN_PROGRESS and carry the flow's run id. Manual ones start
        // REQUESTED and pass null for the run id.
        return createRecoveryRequest(uuid, party, isRequester, false, RecoveryStatusFlag.IN_PROGRESS, transactionIds, stateMachineRunId)
    }

    /**
     * Generate and persist a manual/externally fed [RecoveryRequest] against `party`.
     *
     * @param party requester or recoveree of the recovery operation
     * @param isRequester whether the node is the requester
     * @param transactionIds list of transaction that is reported missing
     *
     */
    @Suspendable
    fun createManualRecoveryRequest(
            party: Party,
            isRequester: Boolean,
            transactionIds: Set<SecureHash>): RecoveryRequest {
        val uuid = UUID.randomUUID()
        return createManualRecoveryRequest(uuid, party, isRequester, transactionIds)
    }

    /**
     * Generate and persist a manual/externally fed [RecoveryRequest] against `party`.
     *
     * @param id the id of the request
     * @param party requester or recoveree of the recovery operation
     * @param isRequester whether the node is the requester
     * @param transactionIds list of transaction that is reported missing
     *
     */
    @Suspendable
    fun createManualRecoveryRequest(id: UUID, party: Party, isRequester: Boolean, transactionIds: Set<SecureHash>)
            : RecoveryRequest {
        // Manual requests start REQUESTED and are not tied to a flow.
        return createRecoveryRequest(id, party, isRequester, true, RecoveryStatusFlag.REQUESTED, transactionIds, null)
    }

    /**
     * Generate and persist a [RecoveryRequest] against [Party].
     *
     * @param id the recoveryId
     * @param party requester or recoveree of the recovery operation
     * @param isRequester whether the node is the requester
     * @param isManual whether the request was created manually
     * @param recoveryStatus of the recovery
     * @param requestedTransactionIds IDs of the transactions that are reported missing
     * @param stateMachineRunId the running flowId that this operation is tied to
     *
     */
    @Suspendable
    private fun createRecoveryRequest(
        id: UUID,
        party: Party,
        isRequester: Boolean,
        isManual: Boolean,
        recoveryStatus: RecoveryStatusFlag,
        requestedTransactionIds: Set<SecureHash>,
        stateMachineRunId: StateMachineRunId?): RecoveryRequest {
        // At most one REQUESTED or IN_PROGRESS request may exist per (party, isRequester).
        // COMPLETED and FAILED requests do not block a new one. The check and the insert run in
        // separate withEntityManager blocks.
        serviceHub.withEntityManager {
            val hqlQuery = """
                from RecoveryRequest
                where ${RecoveryRequest::party.name} = :xparty
                    and ${RecoveryRequest::isRequester.name} = :xisRequester
                    and ${RecoveryRequest::recoveryStatusFlag.name} IN :xrecoveryStatus
            """.trimIndent()
            val query = createQuery(hqlQuery)
                .setParameter("xparty", party)
                .setParameter("xisRequester", isRequester)
                .setParameter("xrecoveryStatus", listOf(
                    RecoveryStatusFlag.REQUESTED,
                    RecoveryStatusFlag.IN_PROGRESS))
            // Any open request for the pair rejects the new one, whether it was manual or
            // automatic.
            if (query.resultList.isNotEmpty()) {
                throw RecoveryAlreadyInprogressException("A Recovery Request is already in progress with " +
                    "these parameters: party=$party, isRequester=$isRequester.")
            }
        }

        val recoveryRequest = RecoveryRequest(
            recoveryID = id,
            party = party,
            isRequester = isRequester,
            requestedTransactionIDs = requestedTransactionIds.serialize(context = SerializationDefaults.STORAGE_CONTEXT).bytes,
            recoveryStatusFlag = recoveryStatus,
            isManual = isManual,
            stateMachineRunId = stateMachineRunId?.toString())
        // Persist comes before flush so that the flush covers the new row.
        serviceHub.withEntityManager { persist(recoveryRequest) }
        flusher.flush()
        return recoveryRequest
    }

    /**
     * get a [RecoveryRequest]
     *
     * @param id recovery request id
     */
    fun getRecoveryRequest(id: UUID): RecoveryRequest? {
        // Null means no request has that id.
        return serviceHub.withEntityManager {
            find(RecoveryRequest::class.java, id)
        }
    }

    /**
     * Fetches the current ongoing recovery against party.
     *
     * @param party requester or recoveree of the recovery operation
     * @param isRequester whether the node is the requester
     */
    fun getCurrentRecoveryForParty(party: Party, isRequester: Boolean): RecoveryRequest {
        val resultList = getRecoveryRequests(party, isRequester, listOf(RecoveryStatusFlag.IN_PROGRESS, RecoveryStatusFlag.REQUESTED))
        // The "more than one" check comes before the empty check, so duplicates are reported as
        // MultipleRecoveryRecordsException, never as not found.
        if (resultList.size > 1) {
            throw MultipleRecoveryRecordsException("There are more than one Recovery Requests in progress " +
                "for party=$party, isRequester=$isRequester. Consider killing the redundant one(s).")
        }
        if (resultList.isEmpty()) {
            throw RecoveryNotFoundException("There are no Recovery Requests in progress for party=$party, isRequester=$isRequester.")
        }
        // Exactly one element is guaranteed here by the two checks above.
        return resultList.single()
    }

    /**
     * Returns a [List] of current [RecoveryRequest] initiated against [Party]
     *
     * @param party requester or recoveree of the recovery operation. If set as null, this parameter is ignored.
     * @param isRequester whether the node is the requester. If set as null, this parameter is ignored.
     * @param statuses of recovery requests that we are interested in. If set as null, this parameter is ignored.
     */
    fun getRecoveryRequests(party: Party?, isRequester: Boolean?, statuses: List<RecoveryStatusFlag>?) : List<RecoveryRequest> {
        return serviceHub.withEntityManager {
            var hqlQuery = "from RecoveryRequest"
            // WHERE clauses are added only for non-null filters, and " and" is inserted only after
            // an earlier clause. For example, party = null, isRequester = true and statuses =
            // [FAILED] produce "from RecoveryRequest where isRequester = :xisRequester and
            // recoveryStatusFlag in :xstatuses". With all three null, every request is returned.
            if (party != null || isRequester != null || statuses != null) {
                hqlQuery += " where"
                var andNeeded = false
                if (party != null) {
                    hqlQuery += "\n${RecoveryRequest::party.name} = :xparty"
                    andNeeded = true
                }

                if (isRequester != null) {
                    if (andNeeded) {
                        hqlQuery += " and"
                    }
                    hqlQuery += "\n${RecoveryRequest::isRequester.name} = :xisRequester"
                    andNeeded = true
                }

                if (statuses != null) {
                    if (andNeeded) {
                        hqlQuery += " and"
                    }
                    hqlQuery += "\n${RecoveryRequest::recoveryStatusFlag.name} in :xstatuses"
                }
            }

            // Each parameter is bound under the same null test that added its clause, so the bound
            // names always match the placeholders in the query.
            val query = createQuery(hqlQuery)
            if (party != null) {
                query.setParameter("xparty", party)
            }
            if (isRequester != null) {
                query.setParameter("xisRequester", isRequester)
            }
            if (statuses != null) {
                query.setParameter("xstatuses", statuses)
            }
            query.resultList.filterNotNull().map { it as RecoveryRequest }
        }
    }

    /**
     * Returns a [List] of current [RecoveryRequest] initiated against [Party]
     *
     * @param party requester or recoveree of the recovery operation. If set as null, this parameter is ignored.
     * @param isRequester whether the node is the requester. If set as null, this parameter is ignored.
     * @param status of recovery requests that we are interested in. If set as null, this parameter is ignored.
     */
    fun getRecoveryRequests(party: Party?, isRequester: Boolean?, status: RecoveryStatusFlag?) : List<RecoveryRequest> {
        // A null status means no status filter, not an empty list.
        return getRecoveryRequests(party, isRequester, status?.let { listOf(it) })
    }

    /**
     * Sets the Recovery Status to [RecoveryStatusFlag.FAILED]. This happens when the flow throws an error.
     *
     * @param id of recovery
     * @param failureReason a textual description of what went wrong.
     */
    @Suspendable
    fun failRecovery(id: UUID, failureReason: String) {
        // This update does not check the current status, and an unknown id updates no rows without
        // raising an error.
        serviceHub.withEntityManager {
            val hqlQuery = """
                update RecoveryRequest
                set ${RecoveryRequest::recoveryStatusFlag.name} = :xstatus,
                    ${RecoveryRequest::failureReason.name} = :xfailureReason
                where ${RecoveryRequest::recoveryID.name} = :xid
            """.trimIndent()
            createQuery(hqlQuery)
                .setParameter("xstatus", RecoveryStatusFlag.FAILED)
                .setParameter("xfailureReason", failureReason)
                .setParameter("xid", id)
                .executeUpdate()
        }
        flusher.flush()
    }

    /**
     * Returns a list of existing [RecoveryLog] associated with recovery with [recoveryID].
     *
     * @param recoveryID [RecoveryRequest]'s id
     */
    fun getRecoveryLogsForRequest(recoveryID: UUID) : List<RecoveryLog> {
        return serviceHub.withEntityManager {
            val hqlQuery = """
                from RecoveryLog
                where recovery_id = :xrecovery_id
                """.trimIndent()
            val query = createQuery(hqlQuery)
                .setParameter("xrecovery_id", recoveryID.toString())
            query.resultList.filterNotNull().map { it as RecoveryLog }
        }
    }

    /**
     * Sets the [RecoveryRequest]'s status to [RecoveryStatusFlag.COMPLETED].
     *
     * @param id of recovery
     */
    @Suspendable
    fun completeRecovery(id: UUID) {
        serviceHub.withEntityManager {
            // Only a request that is not FAILED or COMPLETED can be completed. An unknown id
            // throws RecoveryNotFoundException before any update.
            when (getRecoveryRequestOrThrowException(id).recoveryStatusFlag) {
                RecoveryStatusFlag.FAILED -> {
                    throw DatabaseServiceException("We cannot complete a recovery request " +
                        "that is of status ${RecoveryStatusFlag.FAILED}")
                }
                RecoveryStatusFlag.COMPLETED -> {
                    throw DatabaseServiceException("We cannot complete a recovery request " +
                        "that has previously been completed ${RecoveryStatusFlag.COMPLETED}")
                }
                else -> {
                    val hqlQuery = """
                        update RecoveryRequest
                        set ${RecoveryRequest::recoveryStatusFlag.name} = :xstatus,
                            ${RecoveryRequest::timeFinished.name} = :xtime 
                        where ${RecoveryRequest::recoveryID.name} = :xid
                        """.trimIndent()
                    createQuery(hqlQuery)
                        .setParameter("xstatus", RecoveryStatusFlag.COMPLETED)
                        .setParameter("xtime", System.currentTimeMillis())
                        .setParameter("xid", id)
                        .executeUpdate()
                }
            }
        }
        flusher.flush()
    }

    /**
     * This returns the ratio between the recovered transactions over all transactions requested for recovery. This must
     * be used with [RecoveryRequest.isManual] == false.
     */
    fun getAutomaticRecoveryProgress(party: Party): RecoveryProgress {
        // Progress is reported as (logs written, transactions requested). For example, 3 logs
        // against 10 requested ids give RecoveryProgress(3, 10).
        val recoveryRequest = getLatestAutomaticRecoveryForParty(party)
        val numberOfDoneLogs = getNumberOfRecoveryLogsForRequest(recoveryRequest)
        // The total comes from the ids stored on the request, so an empty requested set gives a
        // total of 0.
        val numberOfTotalLogs = recoveryRequest.deserializedTransactionIDs.size
        return RecoveryProgress(numberOfDoneLogs, numberOfTotalLogs)
    }

    private fun getNumberOfRecoveryLogsForRequest(recoveryRequest: RecoveryRequest) : Int {
        return serviceHub.withEntityManager {
            val hqlQuery = """
                select cast(count(a) as int)
                from RecoveryLog a, 
                    RecoveryRequest b 
                where a.${RecoveryLog::recoveryRequest.name} = b
                    and b.${RecoveryRequest::recoveryID.name} = :xid
            """.trimIndent()
            val query = createQuery(hqlQuery)
                .setParameter("xid", recoveryRequest.recoveryID)
            query.singleResult as Int
        }
    }

    /**
     * Get a serialized presentation of a transaction.
     *
     * @param id corda's transaction's id
     *
     * @return [DBTransaction] that has the serialized bytes of the transaction
     */
    fun getSerializedTransaction(id: SecureHash): DBTransaction? {
        return serviceHub.withEntityManager {
            // The transaction's primary key is the hash in string form. Null means the node has no
            // such transaction stored.
            find(DBTransaction::class.java, id.toString())
        }
    }

    fun getSerializedTransactions(ids: List<SecureHash>): List<DBTransaction> {
        return serviceHub.withEntityManager {
            val hqlSelectQuery = "SELECT tx " +
                " FROM DBTransactionStorage\$DBTransaction AS tx " +
                " WHERE tx.txId IN (:txIds)  " +
                " ORDER BY tx.txId"
            val txIds = ids.map(SecureHash::toString)
            createQuery(hqlSelectQuery)
                .setParameter("txIds", txIds)
                .setMaxResults(ids.size)
                .resultList
                .map { it as DBTransaction }
        }
    }

    /**
     * Get a serialized presentation of an attachment.
     *
     * @param id corda's attachment's id
     *
     * @return [DBAttachment] that has the serialized bytes of the attachment
     */
    fun getSerializedAttachment(id: SecureHash): DBAttachment? {
        return serviceHub.withEntityManager {
            find(DBAttachment::class.java, id.toString())
        }
    }

    /**
     * Get a serialized presentation of a [NetworkParameters].
     *
     * @param id corda's [NetworkParameters]'s id
     *
     * @return [PersistentNetworkParameters] that has the serialized bytes of the network parameters
     */
    fun getSerializedNetworkParameters(id: SecureHash): PersistentNetworkParameters? {
        return serviceHub.withEntityManager {
            find(PersistentNetworkParameters::class.java, id.toString())
        }
    }

    @Throws(RecoveryNotFoundException::class)
    fun getRecoveryRequestOrThrowException(id: UUID) : RecoveryRequest {
        // This turns a missing request into RecoveryNotFoundException for callers that need a
        // non-null request.
        return getRecoveryRequest(id) ?:
            throw RecoveryNotFoundException("RecoveryRequest $id has not been found")
    }

    private fun getLatestAutomaticRecoveryForParty(party: Party) : RecoveryRequest {
        return serviceHub.withEntityManager {
            val hqlQuery = """
                from RecoveryRequest
                where ${RecoveryRequest::party.name} = :xparty
                    and ${RecoveryRequest::isRequester.name} = true
                    and ${RecoveryRequest::isManual.name} = false
                order by timeStarted desc
                """.trimIndent()
            val query = createQuery(hqlQuery)
                .setParameter("xparty", party)
            query.setMaxResults(1).resultList.map { it as RecoveryRequest }.let {
                // No automatic request for the party raises RecoveryNotFoundException instead of
                // returning null.
                if (it.isEmpty()) {
                    throw RecoveryNotFoundException("There are no Automatic Recovery Requests initiated against party=$party.")
                }
                it.single()
            }
        }
    }


}
