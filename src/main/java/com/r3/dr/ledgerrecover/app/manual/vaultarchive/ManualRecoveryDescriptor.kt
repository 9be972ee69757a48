package com.r3.dr.ledgerrecover.app.manual.vaultarchive

import net.corda.core.serialization.CordaSerializable
import java.util.Date

/**
 * Metadata about manual recovery
 * @property recoveryRequestId is a unique token to recover the state from
 * @property platformVersion - Platform version
 * @property appVendor - The original app vendor
 * @property appName -  The original app name
 * @property appVersion - The original app version
 * @property dateTime - Recovery export datetime
 * @property party - Name of the party that made the export
 * @property numberOfNetworkParams - Number of network parameters in the archive
 * @property numberOfAttachments - Number of attachments in the archive
 * @property numberOfTransactions - Number of transactions in the archive
 */
@CordaSerializable
data class ManualRecoveryDescriptor(
        val recoveryRequestId: String,
        val platformVersion: String,
        val appVendor: String,
        val appName: String,
        val appVersion: String,
        val dateTime: Date,
        val party: String,
        val numberOfNetworkParams: Int,
        val numberOfAttachments: Int,
        val numberOfTransactions: Int)
