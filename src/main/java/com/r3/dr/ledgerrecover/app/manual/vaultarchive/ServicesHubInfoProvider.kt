/*
 * Copies the node's platform version, the running CorDapp's vendor, short name and version, and
 * the first legal identity once, at construction, so later changes to the hub are not seen.
 */
package com.r3.dr.ledgerrecover.app.manual.vaultarchive

import net.corda.core.node.ServiceHub

/**
 * Basic implementation of [PlatformInfoProvider] backed by [ServiceHub]
 */
class ServicesHubInfoProvider(private val services: ServiceHub) : PlatformInfoProvider {

    override val platformVersion: String = services.myInfo.platformVersion.toString()

    override val corDappVendor: String = services.appContext.cordapp.info.vendor

    override val corDappName: String = services.appContext.cordapp.info.shortName

    override val corDappVersion: String = services.appContext.cordapp.info.version

    /**
     * first() throws NoSuchElementException when the node has no legal identities.
     */
    override val ourName: String = services.myInfo.legalIdentities.first().toString()
}
