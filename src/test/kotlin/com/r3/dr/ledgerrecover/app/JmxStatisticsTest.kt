/*
 * Checks the recovery statistics that RecoveryJMXService exposes through the platform MBean
 * server, after one automatic recovery and two manual ones. Attributes count completed recoveries
 * and name failed and requested counterparties. The getRecoveryRequestsInTimeWindow operation is
 * called with timestamps taken before and between the recoveries, which shows it filters by time.
 */
package com.r3.dr.ledgerrecover.app

import com.r3.dr.ledgerrecover.app.automatic.flows.AutomaticLedgerRecoverFlow
import com.r3.dr.ledgerrecover.app.manual.flows.InitiateManualRecoveryFlow
import com.r3.dr.ledgerrecover.app.service.RecoveryJMXService
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.lang.management.ManagementFactory
import javax.management.ObjectName

class JmxStatisticsTest : NetworkTest() {
    @Test
    fun `the statistics of the first node are read through the platform MBean server`() {
        // One millisecond earlier, so a request created within the same millisecond still falls
        // after it.
        val before = System.currentTimeMillis() - 1
        loseOnA(1)
        a.rpc(AutomaticLedgerRecoverFlow(b.party))
        // The sleeps keep the automatic recovery's time apart from the manual ones around
        // `between`.
        Thread.sleep(5)
        val between = System.currentTimeMillis()
        Thread.sleep(5)
        // A transaction between `b` and `c` only; the assertions below expect this request to
        // fail.
        a.rpc(InitiateManualRecoveryFlow(b.party, setOf(network.recordTransaction(listOf(b, c)).id.toString())))
        a.rpc(InitiateManualRecoveryFlow(c.party, setOf(network.recordTransaction(listOf(a, c)).id.toString())))

        val server = ManagementFactory.getPlatformMBeanServer()
        val name = ObjectName(RecoveryJMXService.MBEAN_NAME)
        assertEquals(1, server.getAttribute(name, "NumberOfCompletedRecoveriesAsInitiator"))
        assertEquals(0, server.getAttribute(name, "NumberOfCompletedRecoveriesAsRecipient"))
        assertArrayEquals(arrayOf("O=PartyB, L=London, C=GB"), server.getAttribute(name, "FailedPartiesAsInitiator") as Array<*>)
        assertArrayEquals(arrayOf("O=PartyC, L=London, C=GB"), server.getAttribute(name, "RequestedPartiesAsInitiator") as Array<*>)

        // Operations are invoked by name with signature strings matching the boxed Long
        // parameters; a null end leaves the window open.
        fun inWindow(start: Long?, end: Long?) = (server.invoke(name, "getRecoveryRequestsInTimeWindow", arrayOf(true, start, end),
                arrayOf("boolean", "java.lang.Long", "java.lang.Long")) as Array<*>).map { (it as RecoveryRequest).recoveryStatusFlag }.toSet()
        val every = setOf(RecoveryStatusFlag.COMPLETED, RecoveryStatusFlag.FAILED, RecoveryStatusFlag.REQUESTED)
        assertEquals(every, inWindow(before, null))
        assertEquals(setOf(RecoveryStatusFlag.FAILED, RecoveryStatusFlag.REQUESTED), inWindow(between, null))
        // Only the completed automatic recovery lies before `between`.
        assertEquals(setOf(RecoveryStatusFlag.COMPLETED), inWindow(before, between))
    }
}
