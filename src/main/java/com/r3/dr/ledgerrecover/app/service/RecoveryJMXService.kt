/*
 * Registers a JMX statistics bean on the platform MBean server when the node constructs this Corda
 * service. The constructor looks up the fixed object name and registers a new RecoveryStatistics,
 * built with the service hub, only when no bean with that name exists.
 */
package com.r3.dr.ledgerrecover.app.service

import com.r3.dr.common.jmx.JMXServiceCompanionObjectInterface
import com.r3.dr.ledgerrecover.app.jmx.RecoveryStatistics

import java.lang.management.ManagementFactory

import javax.management.InstanceNotFoundException
import javax.management.ObjectName

import net.corda.core.node.AppServiceHub
import net.corda.core.node.services.CordaService
import net.corda.core.serialization.SingletonSerializeAsToken

/**
 * Corda service to register JMX monitoring beans
 */
@CordaService
class RecoveryJMXService(
        private val appServiceHub: AppServiceHub
) : SingletonSerializeAsToken() {
    companion object : JMXServiceCompanionObjectInterface {
        override val MBEAN_NAME = "com.r3.dr.ledgerrecover:name=RecoveryStatistics"
    }

    init {
        val mbeanServer = ManagementFactory.getPlatformMBeanServer()
        val objectName = ObjectName(MBEAN_NAME)
        try {
            // getMBeanInfo throws InstanceNotFoundException when the name is unregistered, so an
            // existing bean is kept rather than registered twice.
            mbeanServer.getMBeanInfo(objectName)
        } catch (ex: InstanceNotFoundException) {
            mbeanServer.registerMBean(
                    RecoveryStatistics(
                            serviceHub = appServiceHub
                    ),
                    objectName
            )
        }
    }
}
