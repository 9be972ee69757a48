/*
 * Defines a JPA entity for CR_RECOVERY_LOG: one row per artifact recorded against a recovery
 * request, linked many-to-one through the recovery_id join column. Every column is marked not
 * updatable, so Hibernate leaves them all out of UPDATE statements, and a row keeps the values it
 * was inserted with.
 */
package com.r3.dr.ledgerrecover.app

import java.util.UUID

import javax.persistence.Column
import javax.persistence.Convert
import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.JoinColumn
import javax.persistence.ManyToOne
import javax.persistence.Table

import net.corda.core.serialization.CordaSerializable

import org.hibernate.annotations.Type

/**
 * The id defaults to a random UUID stored as text, time to the creation instant in epoch
 * milliseconds, artifactType to TRANSACTION and size to zero, so a caller need give only the
 * request and artifact ID.
 */
@Entity(name = "RecoveryLog")
@Table(name = "CR_RECOVERY_LOG")
@CordaSerializable
data class RecoveryLog(
        @Id
        @Type(type = "uuid-char")
        @Column(name = "id", unique = true, updatable = false, nullable = false)
        val id: UUID = UUID.randomUUID(),

        @ManyToOne
        @JoinColumn(name = "recovery_id", updatable = false)
        val recoveryRequest: RecoveryRequest,

        @Column(name = "artifact_id", nullable = false, updatable = false)
        val artifactID: String,

        @Convert(converter = RecoveryArtifactTypeConverter::class)
        @Column(name = "artifact_type", nullable = false, updatable = false)
        val artifactType: RecoveryArtifactType = RecoveryArtifactType.TRANSACTION,

        @Column(name = "size_in_bytes", nullable = false, updatable = false)
        val sizeInBytes: Long = 0,

        @Column(name = "time", nullable = false, updatable = false)
        val time: Long = System.currentTimeMillis()
)
