package com.r3.dr.ledgerrecover.app.manual.flows

import java.util.UUID

import net.corda.core.serialization.CordaSerializable

/**
 * Data class for receiving data from either party involved in the manual recovery process (requester and counterparty)
 * to fail a recovery written to the DB.
 *
 * @property id [UUID] of the DB [RecoveryRequest].
 * @property failReason String reason for the manual recovery fail
 * @constructor constructs a RecoveryFailReason.
 * */
@CordaSerializable
class RecoveryFailReason (val id: UUID,
                          val failReason: String
)
