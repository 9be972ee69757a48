/*
 * Declares the JMX management view of ledger recovery statistics. Under the standard MBean naming
 * rules, each no-argument get method becomes a read-only attribute, and the two methods that take
 * parameters become operations. The companion constants hold the metric names. Each constant's
 * value is the name of one method here with its get prefix dropped, so the two stay aligned only
 * while they are renamed together.
 */
package com.r3.dr.ledgerrecover.app.jmx

import com.r3.dr.ledgerrecover.app.RecoveryRequest

interface RecoveryStatisticsMBean {

    /**
     * There are sixteen metric names, one per method. Changing a value here without renaming the
     * matching method breaks that pairing.
     */
    companion object {

        const val CURRENT_RECOVERY_REQUEST_WITH_PARTY_METRIC = "CurrentRecoveryRequestWithParty"

        const val RECOVERY_REQUEST_IN_TIME_WINDOW_METRIC = "RecoveryRequestsInTimeWindow"

        const val FAILED_PARTIES_AS_INITIATOR_METRIC = "FailedPartiesAsInitiator"

        const val FAILED_PARTIES_AS_RECIPIENT_METRIC = "FailedPartiesAsRecipient"

        const val IN_PROGRESS_PARTIES_AS_INITIATOR_METRIC = "InProgressPartiesAsInitiator"

        const val IN_PROGRESS_PARTIES_AS_RECIPIENT_METRIC = "InProgressPartiesAsRecipient"

        const val REQUESTED_PARTIES_AS_INITIATOR_METRIC = "RequestedPartiesAsInitiator"

        const val REQUESTED_PARTIES_AS_RECIPIENT_METRIC = "RequestedPartiesAsRecipient"

        const val NUMBER_OF_FAILED_RECOVERIES_AS_INITIATOR_METRIC = "NumberOfFailedRecoveriesAsInitiator"

        const val NUMBER_OF_FAILED_RECOVERIES_AS_RECIPIENT_METRIC = "NumberOfFailedRecoveriesAsRecipient"

        const val NUMBER_OF_IN_PROGRESS_RECOVERIES_AS_INITIATOR_METRIC = "NumberOfInProgressRecoveriesAsInitiator"

        const val NUMBER_OF_IN_PROGRESS_RECOVERIES_AS_RECIPIENT_METRIC = "NumberOfInProgressRecoveriesAsRecipient"

        const val NUMBER_OF_COMPLETED_RECOVERIES_AS_INITIATOR_METRIC = "NumberOfCompletedRecoveriesAsInitiator"

        const val NUMBER_OF_COMPLETED_RECOVERIES_AS_RECIPIENT_METRIC = "NumberOfCompletedRecoveriesAsRecipient"

        const val NUMBER_OF_REQUESTED_RECOVERIES_AS_INITIATOR_METRIC = "NumberOfRequestedRecoveriesAsInitiator"

        const val NUMBER_OF_REQUESTED_RECOVERIES_AS_RECIPIENT_METRIC = "NumberOfRequestedRecoveriesAsRecipient"

    }

    /**
     * Looks up a request by party name and side. The nullable result allows for there being no
     * current request with that party.
     */
    fun getCurrentRecoveryRequestWithParty(partyName: String, isRequester: Boolean): RecoveryRequest?

    fun getRecoveryRequestsInTimeWindow(isRequester: Boolean, timeStart: Long?, timeEnd: Long?): Array<RecoveryRequest>

    /**
     * The party-list methods return party names as strings. They are split into initiator and
     * recipient variants rather than taking a side flag.
     */
    fun getFailedPartiesAsInitiator(): Array<String>

    fun getFailedPartiesAsRecipient(): Array<String>

    fun getInProgressPartiesAsInitiator(): Array<String>

    fun getInProgressPartiesAsRecipient(): Array<String>

    fun getRequestedPartiesAsInitiator(): Array<String>

    fun getRequestedPartiesAsRecipient(): Array<String>

    /**
     * The count methods follow the same initiator and recipient split across the failed,
     * in-progress, completed and requested states.
     */
    fun getNumberOfFailedRecoveriesAsInitiator(): Int

    fun getNumberOfFailedRecoveriesAsRecipient(): Int

    fun getNumberOfInProgressRecoveriesAsInitiator(): Int

    fun getNumberOfInProgressRecoveriesAsRecipient(): Int

    fun getNumberOfCompletedRecoveriesAsInitiator(): Int

    fun getNumberOfCompletedRecoveriesAsRecipient(): Int

    fun getNumberOfRequestedRecoveriesAsInitiator(): Int

    fun getNumberOfRequestedRecoveriesAsRecipient(): Int

}
