// Replacement for the sibling ledger sync library's extensions.
package com.r3.dr.ledgersync.app.extensions

import com.r3.dr.ledgersync.app.persistence.ReconciliationStatus
import net.corda.core.crypto.SecureHash
import net.corda.core.serialization.SerializationDefaults
import net.corda.core.serialization.deserialize

/** The ids of the transactions this node lacks, as the reconciliation found them. */
fun ReconciliationStatus.deserializeAndGetReconciliationResult(): Set<SecureHash> =
        reconciliationResult.deserialize(context = SerializationDefaults.STORAGE_CONTEXT)
