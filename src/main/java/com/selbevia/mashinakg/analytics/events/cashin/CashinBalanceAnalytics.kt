/*
 * Sends cash-in analytics: each public method builds one event value from its arguments and hands
 * it to a private AnalyticsService in a single logEvent call. The methods share no state besides
 * that service and impose no call order. The balance and payment flows each have a start event and
 * a completed event.
 */
package com.selbevia.mashinakg.analytics.events.cashin

import com.selbevia.mashinakg.analytics.AnalyticsService
import com.selbevia.mashinakg.analytics.events.CashinBalanceActivatePromoCode
import com.selbevia.mashinakg.analytics.events.CashinBalanceClickHistory
import com.selbevia.mashinakg.analytics.events.CashinBalanceClickPromoCode
import com.selbevia.mashinakg.analytics.events.CashinBalanceCompleted
import com.selbevia.mashinakg.analytics.events.CashinBalanceStart
import com.selbevia.mashinakg.analytics.events.CashinPaymentCompleted
import com.selbevia.mashinakg.analytics.events.CashinPaymentStart
import com.selbevia.mashinakg.analytics.events.CashinPaymentTypeCLick
import com.selbevia.mashinakg.analytics.events.CompletionStatus

class CashinBalanceAnalytics {

    /**
     * Created per instance, so each CashinBalanceAnalytics gets its own AnalyticsService instead
     * of receiving one from outside.
     */
    private val analyticsService = AnalyticsService()

    fun sendCashinBalanceStartEvent(entryPoint: String) {
        analyticsService.logEvent(CashinBalanceStart(entryPoint = entryPoint))
    }

    /**
     * Events that carry no data are passed as the named value itself, with no constructor call.
     */
    fun sendCashinBalanceClickHistoryEvent() {
        analyticsService.logEvent(CashinBalanceClickHistory)
    }

    fun sendCashinBalanceClickPromoCodeEvent() {
        analyticsService.logEvent(CashinBalanceClickPromoCode)
    }

    /**
     * The error fields default to null, so a successful activation needs only promoCode and
     * hasError = false. The values pass through with no check that hasError agrees with them.
     */
    fun sendCashinBalanceActivatePromoCodeEvent(
        promoCode: String,
        hasError: Boolean,
        errorType: CashinErrorType? = null,
        errorApiCode: Int? = null,
        errorApiDesc: String? = null
    ) {
        analyticsService.logEvent(
            CashinBalanceActivatePromoCode(
                promoCode,
                hasError,
                errorType,
                errorApiCode,
                errorApiDesc
            )
        )
    }

    /**
     * amountTotal is taken as given rather than derived here from amount and amountBonus, so the
     * caller decides what the total holds.
     */
    fun sendCashinBalanceCompletedEvent(
        amount: Int,
        amountBonus: Int,
        amountTotal: Int,
        completionStatus: CompletionStatus,
        hasError: Boolean,
        errorType: CashinErrorType? = null,
        errorApiCode: Int? = null,
        errorApiDesc: String? = null
    ) {
        // Arguments are positional and must follow the constructor order. amount, amountBonus and
        // amountTotal are all Int, so swapping them would still compile and log wrong values.
        analyticsService.logEvent(
            CashinBalanceCompleted(
                amount,
                amountBonus,
                amountTotal,
                completionStatus,
                hasError,
                errorType,
                errorApiCode,
                errorApiDesc
            )
        )
    }

    fun sendCashinPaymentStartEvent() {
        analyticsService.logEvent(CashinPaymentStart)
    }

    fun sendCashinPaymentTypeClickEvent(paymentAccountId: Int, paymentAccountName: String) {
        analyticsService.logEvent(CashinPaymentTypeCLick(paymentAccountId, paymentAccountName))
    }

    fun sendCashinPaymentCompletedEvent(
        paymentAccountId: Int,
        paymentAccountName: String,
        phoneCode: String,
        amount: Int,
        completionStatus: CompletionStatus,
        hasError: Boolean,
        errorType: CashinErrorType? = null,
        errorApiCode: Int? = null,
        errorApiDesc: String? = null
    ) {
        // paymentAccountId and amount are both Int and passed by position, so this order must
        // track the constructor exactly.
        analyticsService.logEvent(
            CashinPaymentCompleted(
                paymentAccountId,
                paymentAccountName,
                phoneCode,
                amount,
                completionStatus,
                hasError,

                errorType,
                errorApiCode,
                errorApiDesc
            )
        )
    }
}
