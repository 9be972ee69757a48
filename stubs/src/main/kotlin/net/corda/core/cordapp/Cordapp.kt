// Stand-in for the node API's CorDapp context: the CorDapp's info and its config file.
package net.corda.core.cordapp

import com.typesafe.config.Config

/**
 * A loaded CorDapp.
 */
class Cordapp(val info: Info) {
    data class Info(val shortName: String, val vendor: String, val version: String)
}

/**
 * The CorDapp of a flow or service, with its [config] from the node's CorDapp config file.
 */
class CordappContext(val cordapp: Cordapp, val config: Config)
