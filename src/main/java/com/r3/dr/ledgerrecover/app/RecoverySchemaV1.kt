/*
 * Version 1 of the recovery schema, mapping the RecoveryRequest and RecoveryLog entities for
 * persistence.
 */
package com.r3.dr.ledgerrecover.app

import net.corda.core.schemas.MappedSchema
import net.corda.core.serialization.CordaSerializable

@CordaSerializable
class RecoverySchemaV1 : MappedSchema(schemaFamily = RecoverySchema.javaClass, version = 1, mappedTypes = listOf(RecoveryRequest::class.java, RecoveryLog::class.java))
