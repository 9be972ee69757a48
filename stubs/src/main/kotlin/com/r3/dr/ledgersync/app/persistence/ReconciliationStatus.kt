// Replacement for the sibling ledger sync library's persistence: the last reconciliation with each party.
package com.r3.dr.ledgersync.app.persistence

import net.corda.core.identity.Party
import net.corda.core.node.ServiceHub
import net.corda.core.schemas.MappedSchema
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.Id
import javax.persistence.Lob
import javax.persistence.Table

/**
 * The outcome of a reconciliation.
 */
enum class ReconciliationStatusFlags { IN_PROGRESS, DIFFERENCES_FOUND, DIFFERENCES_NOT_FOUND, FAILED, STOPPED }

/**
 * The last reconciliation with the party named [partyName]; [reconciliationResult] holds the ids this node lacks.
 */
@Entity(name = "ReconciliationStatus")
@Table(name = "DR_RECONCILIATION_STATUS")
class ReconciliationStatus(
        @Id
        @Column(name = "party_name", nullable = false)
        val partyName: String,

        @Enumerated(EnumType.STRING)
        @Column(name = "last_reconciliation_status", nullable = false)
        val lastReconciliationStatus: ReconciliationStatusFlags,

        @Lob
        @Column(name = "reconciliation_result", nullable = false)
        val reconciliationResult: ByteArray
)

object ReconciliationStatusSchema

class ReconciliationStatusSchemaV1 : MappedSchema(ReconciliationStatusSchema.javaClass, 1, listOf(ReconciliationStatus::class.java))

/**
 * Reads and stores reconciliation statuses.
 */
class ReconciliationStatusRepository(private val serviceHub: ServiceHub) {
    /**
     * @throws NoSuchElementException when no reconciliation with [party] is stored.
     */
    fun getStatus(party: Party): ReconciliationStatus =
            serviceHub.withEntityManager { find(ReconciliationStatus::class.java, party.name.toString()) }
                    ?: throw NoSuchElementException("There is no reconciliation status for party $party")

    fun saveStatus(status: ReconciliationStatus) {
        serviceHub.withEntityManager { merge(status) }
    }
}
