/*
 * Exposes recovery request figures through the RecoveryStatisticsMBean interface, and answers
 * every call by building a fresh DatabaseService on the held AppServiceHub and querying it. No
 * state is cached between calls, so each answer reflects the database at that moment. The
 * party-list and count getters all query with no party filter and a single status. They pass
 * isRequester true for the AsInitiator variants and false for the AsRecipient ones. The
 * time-window getter merges one query per status, then narrows the result with a private list
 * filter.
 */
package com.r3.dr.ledgerrecover.app.jmx

import com.r3.dr.ledgerrecover.app.DatabaseService
import com.r3.dr.ledgerrecover.app.RecoveryRequest
import com.r3.dr.ledgerrecover.app.RecoveryStatusFlag
import net.corda.core.node.AppServiceHub

class RecoveryStatistics(val serviceHub: AppServiceHub) : RecoveryStatisticsMBean{

    /**
     * partiesFromName with exact matching, followed by single(), throws unless exactly one known
     * party carries that name. A missing recovery is not caught here, unlike in
     * GetCurrentRecoveryRequestWithPartyFlow, which maps it to null.
     */
    override fun getCurrentRecoveryRequestWithParty(partyName: String, isRequester: Boolean): RecoveryRequest {
        return DatabaseService(serviceHub = serviceHub).getCurrentRecoveryForParty(
                party = serviceHub.identityService.partiesFromName(
                        partyName, true).single(), isRequester = isRequester)
    }

    /**
     * Runs one database query per RecoveryStatusFlag value, so adding a status adds a query; the
     * merged list is filtered by time only afterwards.
     */
    override fun getRecoveryRequestsInTimeWindow(isRequester: Boolean, timeStart: Long?, timeEnd: Long?): Array<RecoveryRequest> {
        val recoveryRequests: ArrayList<RecoveryRequest> =  arrayListOf()
        for (status in RecoveryStatusFlag.values()) {
            recoveryRequests.addAll(DatabaseService(serviceHub = serviceHub)
                    .getRecoveryRequests(null, isRequester, status))
        }

        return recoveryRequests.filterTimeWindow(timeStart, timeEnd).toTypedArray()
    }

    /**
     * Names come from each request's party name with no de-duplication, so a party with several
     * failed requests appears once per request.
     */
    override fun getFailedPartiesAsInitiator(): Array<String> {
        return DatabaseService(serviceHub = serviceHub).getRecoveryRequests(
                null, true,
                RecoveryStatusFlag.FAILED
        ).map { it.party.name.toString() }.toTypedArray()
    }

    override fun getFailedPartiesAsRecipient(): Array<String> {
        return DatabaseService(serviceHub = serviceHub).getRecoveryRequests(
                null, false,
                RecoveryStatusFlag.FAILED
        ).map { it.party.name.toString() }.toTypedArray()
    }

    override fun getInProgressPartiesAsInitiator(): Array<String> {
        return DatabaseService(serviceHub = serviceHub).getRecoveryRequests(
                null, true,
                RecoveryStatusFlag.IN_PROGRESS).map {  it.party.name.toString()}.toTypedArray()
    }

    override fun getInProgressPartiesAsRecipient(): Array<String> {
        return DatabaseService(serviceHub = serviceHub).getRecoveryRequests(
                null, false, RecoveryStatusFlag.IN_PROGRESS).map {  it.party.name.toString()}.toTypedArray()
    }

    override fun getRequestedPartiesAsInitiator(): Array<String> {
        return DatabaseService(serviceHub = serviceHub).getRecoveryRequests(
                null, true,
                RecoveryStatusFlag.REQUESTED
        ).map {  it.party.name.toString()}.toTypedArray()
    }

    override fun getRequestedPartiesAsRecipient(): Array<String> {
        return DatabaseService(serviceHub = serviceHub).getRecoveryRequests(
                null, false, RecoveryStatusFlag.REQUESTED).map {  it.party.name.toString()}.toTypedArray()
    }

    /**
     * Each count is the size of the same query that its matching name getter maps, so for equal
     * database contents the count equals that getter's array length.
     */
    override fun getNumberOfFailedRecoveriesAsInitiator(): Int {
        return DatabaseService(serviceHub = serviceHub).getRecoveryRequests(
                null, true, RecoveryStatusFlag.FAILED).size
    }

    override fun getNumberOfFailedRecoveriesAsRecipient(): Int {
        return DatabaseService(serviceHub = serviceHub).getRecoveryRequests(
                null, false, RecoveryStatusFlag.FAILED).size
    }

    override fun getNumberOfInProgressRecoveriesAsInitiator(): Int {
        return DatabaseService(serviceHub = serviceHub).getRecoveryRequests(
                null, true, RecoveryStatusFlag.IN_PROGRESS).size
    }

    override fun getNumberOfInProgressRecoveriesAsRecipient(): Int {
        return DatabaseService(serviceHub = serviceHub).getRecoveryRequests(
                null, false,
                RecoveryStatusFlag.IN_PROGRESS).size
    }

    override fun getNumberOfCompletedRecoveriesAsInitiator(): Int {
        return DatabaseService(serviceHub = serviceHub).getRecoveryRequests(
                null, true,
                RecoveryStatusFlag.COMPLETED
        ).size
    }

    override fun getNumberOfCompletedRecoveriesAsRecipient(): Int {
        return DatabaseService(serviceHub = serviceHub).getRecoveryRequests(null, false, RecoveryStatusFlag.COMPLETED).size
    }

    override fun getNumberOfRequestedRecoveriesAsInitiator(): Int {
        return DatabaseService(serviceHub = serviceHub).getRecoveryRequests(
                null, true,
                RecoveryStatusFlag.REQUESTED
        ).size
    }

    override fun getNumberOfRequestedRecoveriesAsRecipient(): Int {
        return DatabaseService(serviceHub = serviceHub).getRecoveryRequests(null, false, RecoveryStatusFlag.REQUESTED).size
    }

    /**
     * Both bounds are exclusive; a null start acts as 0 and a null end as Long.MAX_VALUE. A request with no finish
     * time yet is judged by its start time.
     */
    private fun List<RecoveryRequest>.filterTimeWindow(timeStart: Long?, timeEnd: Long?) : List<RecoveryRequest>{
        // Example with timeStart 100 and timeEnd 200: a request started at 150 and still
        // unfinished passes. One started at 150 but finished at 250 fails, because a finished
        // request must end before timeEnd. One started at exactly 100 also fails.
        return this.filter { it.timeStarted > (timeStart ?: 0) && (it.timeFinished ?: it.timeStarted) < (timeEnd ?: Long.MAX_VALUE)  }
    }
}
