package com.r3.dr.ledgerrecover.app.manual.flows

import java.util.UUID

import net.corda.core.crypto.SecureHash
import net.corda.core.serialization.CordaSerializable

/**
 * The [ManualRecoveryRequest] class encompasses the data associated with a new recovery to be persisted in DB.
 * This includes the UUID shared between the requester and the counterparty, as well as a set of transaction IDs
 * to be recovered.
 *
 * @property recoveryId UUID shared between the requester and the counterparty for a given recovery.
 * @property transactionIDs [SecureHash]s of the transactions to be recovered.
 *
 * @constructor constructs a [ManualRecoveryRequest] to be passed to the counterparty
 *
 * @see InitiateManualRecoveryFlow
 */
@CordaSerializable
data class ManualRecoveryRequest(val recoveryId: UUID,
                                 val transactionIDs: Set<SecureHash>)
