/*
 * Supplies the platform, CorDapp and local party details as plain strings.
 */
package com.r3.dr.ledgerrecover.app.manual.vaultarchive

interface PlatformInfoProvider {

    val platformVersion: String

    val corDappVendor: String

    val corDappName: String

    val corDappVersion: String

    val ourName: String
}
