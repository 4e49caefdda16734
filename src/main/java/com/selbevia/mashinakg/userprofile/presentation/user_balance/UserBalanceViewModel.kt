/*
 * Forwards cash-in balance and payment screen events to a CashinBalanceAnalytics instance, filling
 * each event from mutable fields that the screen sets beforehand. Callers must assign entryPoint,
 * promoCode, the amounts and the payment account fields before calling the matching send method,
 * because each method reads their current values at call time. Success, abandonment and failure
 * share one analytics call per flow and are told apart by a CompletionStatus and a boolean error
 * flag.
 */
package com.selbevia.mashinakg.userprofile.presentation.user_balance

import androidx.lifecycle.ViewModel

import com.selbevia.mashinakg.analytics.events.CompletionStatus
import com.selbevia.mashinakg.analytics.events.cashin.CashinBalanceAnalytics
import com.selbevia.mashinakg.analytics.events.cashin.CashinErrorType

class UserBalanceViewModel: ViewModel() {
    private val analytics = CashinBalanceAnalytics()

    /**
     * The start event sends a null value as "UNKNOWN".
     */
    var entryPoint: String? = null

    /**
     * If the screen never assigns these fields, their defaults of 0 and empty strings are sent as
     * they are.
     */
    var paymentAccountId: Int = 0
    var paymentAccountName: String = ""
    var phone: String = ""
    var promoCode: String = ""
    var amount: Int = 0
    var amountBonus: Int = 0
    var amountTotal: Int = 0

    fun sendBalanceStartEvent() {
        analytics.sendCashinBalanceStartEvent(entryPoint ?: "UNKNOWN")
    }

    fun sendClickHistoryEvent() {
        analytics.sendCashinBalanceClickHistoryEvent()
    }

    fun sendClickPromoCodeEvent() {
        analytics.sendCashinBalanceClickPromoCodeEvent()
    }

    fun sendActivatePromoCodeSuccessEvent() {
        // The boolean is false here and true in the failure variant below.
        analytics.sendCashinBalanceActivatePromoCodeEvent(promoCode, false)
    }

    fun sendActivatePromoCodeFailedEvent(
        errorType: CashinErrorType,
        errorApiCode: Int? = null,
        errorApiDesc: String? = null
    ) {
        analytics.sendCashinBalanceActivatePromoCodeEvent(promoCode, true, errorType, errorApiCode, errorApiDesc)
    }

    fun sendAddBalanceClickSuccessEvent() {
        analytics.sendCashinBalanceCompletedEvent(amount, amountBonus, amountTotal, CompletionStatus.SUCCESS, false)
    }

    fun sendAddBalanceClickAbandonedEvent() {
        analytics.sendCashinBalanceCompletedEvent(amount, amountBonus, amountTotal, CompletionStatus.ABANDONED, false)
    }

    fun sendPaymentStartEvent() {
        analytics.sendCashinPaymentStartEvent()
    }

    fun sendPaymentTypeClickEvent() {
        analytics.sendCashinPaymentTypeClickEvent(paymentAccountId, paymentAccountName)
    }

    fun sendPaymentSuccessEvent() {
        analytics.sendCashinPaymentCompletedEvent(paymentAccountId, paymentAccountName, phone, amount, CompletionStatus.SUCCESS, false)
    }

    fun sendPaymentFailedEvent(
        errorType: CashinErrorType,
        errorApiCode: Int? = null,
        errorApiDesc: String? = null
    ) {
        // Failure reports the ABANDONED status with the error flag set to true, so only the flag
        // and the error details separate it from sendPaymentAbandonedEvent.
        analytics.sendCashinPaymentCompletedEvent(
            paymentAccountId,
            paymentAccountName,
            phone,
            amount,
            CompletionStatus.ABANDONED,
            true,
            errorType,
            errorApiCode,
            errorApiDesc
        )
    }

    fun sendPaymentAbandonedEvent() {
        analytics.sendCashinPaymentCompletedEvent(paymentAccountId, paymentAccountName, phone, amount, CompletionStatus.ABANDONED, false)
    }
}
