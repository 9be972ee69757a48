// Replacement for the sibling library's JMX service contract: the name a service registers its bean under.
package com.r3.dr.common.jmx

/**
 * Implemented by the companion object of a service that registers a JMX bean.
 */
interface JMXServiceCompanionObjectInterface {
    val MBEAN_NAME: String
}
