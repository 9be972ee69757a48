/*
 * Names the description file and the folders that hold transactions, attachments and network
 * parameters inside a recovery archive.
 */
package com.r3.dr.ledgerrecover.app.manual.vaultarchive

object ImportExportConstants {
    const val MANUAL_RECOVERY_DESCRIPTION_FILE_NAME = "recovery-description"
    const val TRANSACTIONS_FOLDER_NAME = "transactions"
    const val ATTACHMENTS_FOLDER_NAME = "attachments"
    const val NETWORK_PARAMETERS_FOLDER_NAME = "network-parameters"
}
