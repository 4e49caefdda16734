/*
 * Forwards events from the business cash-out flow to a CashoutBizAnalytics instance that each view
 * model creates and keeps. The start and pay methods pass their arguments through unchanged. The
 * three completion methods all call the same completed-event method and differ only in the fixed
 * status and error values they append. Nothing here records which events were already sent or
 * enforces an order, so callers decide which completion method fits.
 */
package com.selbevia.mashinakg.company.presentation

import com.selbevia.mashinakg.analytics.events.CompletionStatus
import com.selbevia.mashinakg.analytics.events.cashout_biz.CashoutBizAnalytics
import com.selbevia.mashinakg.analytics.events.cashout_biz.CashoutBizErrorType

class CashoutBizViewModel {

    /**
     * Each view model gets its own tracker, which is not shared with other instances.
     */
    private val analytics = CashoutBizAnalytics()

    fun sendStartEvent(userId: Int? = null, dealerActive: Boolean) {
        analytics.sendCashoutBizStartEvent(userId, dealerActive)
    }

    fun sendPayEvent(userId: Int, dealerActive: Boolean, productId: Int, productNew: Boolean, productOption: String, amount: Int) {
        analytics.sendCashoutBizPayEvent(userId, dealerActive, productId, productNew, productOption, amount)
    }

    fun sendSuccessCompletedEvent(userId: Int, dealerActive: Boolean, productId: Int? = null, productNew: Boolean? = null, productOption: String? = null, amount: Int? = null) {
        // Success always sends hasError as false and null error type, API code and description,
        // because this method takes no error arguments.
        analytics.sendCashoutBizCompletedEvent(
            userId, dealerActive, productId, productNew, productOption, amount,
            CompletionStatus.SUCCESS, false, null, null, null
        )
    }

    /**
     * Unlike the success and abandon methods, userId may be null here, and the caller supplies the
     * error details passed through unchanged.
     */
    fun sendFailureCompletedEvent(userId: Int? = null, dealerActive: Boolean, productId: Int? = null, productNew: Boolean? = null, productOption: String? = null, amount: Int? = null, hasError: Boolean, errorType: CashoutBizErrorType? = null, errorApiCode: Int? = null, errorApiDesc: String? = null) {
        analytics.sendCashoutBizCompletedEvent(
            userId, dealerActive, productId, productNew, productOption, amount,
            CompletionStatus.ABANDONED, hasError, errorType, errorApiCode, errorApiDesc
        )
    }

    fun sendAbandonedEvent(userId: Int, dealerActive: Boolean, productId: Int? = null, productNew: Boolean? = null, productOption: String? = null, amount: Int? = null) {
        analytics.sendCashoutBizCompletedEvent(
            userId, dealerActive, productId, productNew, productOption, amount,
            CompletionStatus.ABANDONED, false, null, null, null
        )
    }
}
