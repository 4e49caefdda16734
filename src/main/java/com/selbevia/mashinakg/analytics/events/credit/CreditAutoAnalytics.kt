/*
 * Turns credit calculator actions into analytics events: each method flattens its arguments and
 * hands exactly one event object to logEvent on a per-instance AnalyticsService. Booleans become 1
 * or 0, enums become their lowercase names, and nullable user and error fields pass through
 * unchanged. No argument is checked, so unlike the promotion analytics every call reaches
 * logEvent. The methods share only the service and can be called in any order.
 */
package com.selbevia.mashinakg.analytics.events.credit

import com.selbevia.mashinakg.ads.presentation.model.CreditType
import com.selbevia.mashinakg.analytics.AnalyticsService
import com.selbevia.mashinakg.analytics.events.CompletionStatus
import com.selbevia.mashinakg.analytics.events.CreditAutoAuthMbankClickEvent
import com.selbevia.mashinakg.analytics.events.CreditAutoCalcSubmitClickEvent
import com.selbevia.mashinakg.analytics.events.CreditAutoMbankOauthCallbackEvent
import com.selbevia.mashinakg.analytics.events.CreditAutoSubmissionCompletedEvent
import com.selbevia.mashinakg.analytics.events.CreditAutoViewEvent

class CreditAutoAnalytics {

    /**
     * Created together with the instance, so each CreditAutoAnalytics holds its own service rather
     * than a shared one.
     */
    private val analyticsService = AnalyticsService()

    /**
     * Logs a view of the credit screen; for example CalculatorEntryPoint.SCROLL with regUser true
     * is sent as entryPoint "scroll" and regUser 1.
     */
    fun sendCreditAutoViewEvent(
        entryPoint: CalculatorEntryPoint,
        listingId: Int,
        regUser: Boolean,
        userId: Int?
    ) {

        val entryPointName = entryPoint.name.lowercase()
        analyticsService.logEvent(
            CreditAutoViewEvent(
                entryPoint = entryPointName,
                listingId = listingId,
                regUser = if (regUser) 1 else 0,
                userId = userId
            )
        )

    }

    /**
     * Logs the calculator submit click with the loan figures as given; the amounts and rate are
     * neither recalculated nor compared with carPrice here.
     */
    fun sendCreditAutoCalcSubmitClickEvent(
        listingId: Int,
        regUser: Boolean,
        userId: Int?,
        creditType: CreditType,
        carPrice: Double,
        creditTotalAmount: Double,
        creditFirstAmount: Double,
        creditMonthlyAmount: Double,
        creditRatePct: Double,
        completionStatus: CompletionStatus,
        hasError: Boolean,
        errorType: CreditErrorType? = null,
    ) {

        // Because names are lowercased, renaming a constant of CreditType, CompletionStatus or
        // CreditErrorType changes the string the event carries.
        val creditTypeName = creditType.name.lowercase()
        val completionStatusName = completionStatus.name.lowercase()
        // Safe calls keep a null errorType as null instead of a string; hasError is taken as
        // passed, not derived from errorType.
        val errorTypeName = errorType?.name?.lowercase()

        analyticsService.logEvent(
            CreditAutoCalcSubmitClickEvent(
                listingId = listingId,
                regUser = if (regUser) 1 else 0,
                userId = userId,

                creditType = creditTypeName,
                carPrice = carPrice,
                creditTotalAmount = creditTotalAmount,
                creditFirstAmount = creditFirstAmount,
                creditMonthlyAmount = creditMonthlyAmount,
                creditRatePct = creditRatePct,

                completionStatus = completionStatusName,

                hasError = if (hasError) 1 else 0,

                errorType = errorTypeName,
            )
        )
    }

    /**
     * Logs the click on the Mbank sign-in button, carrying only the listing and user fields.
     */
    fun sendCreditAutoAuthMbankClickEvent(
        listingId: Int,
        regUser: Boolean,
        userId: Int?,
    ) {

        analyticsService.logEvent(
            CreditAutoAuthMbankClickEvent(
                listingId = listingId,
                regUser = if (regUser) 1 else 0,
                userId = userId,
            )
        )

    }

    /**
     * Logs the result of the Mbank OAuth callback, passing callbackCode and callbackResponse
     * unchanged alongside the listing and user.
     */
    fun sendCreditAutoMbankOauthCallbackEvent(
        listingId: Int,
        regUser: Boolean,
        userId: Int?,
        callbackCode: Int,
        callbackResponse: String,
    ) {

        analyticsService.logEvent(
            CreditAutoMbankOauthCallbackEvent(
                listingId = listingId,
                regUser = if (regUser) 1 else 0,
                userId = userId,

                callbackCode = callbackCode,
                callbackResponse = callbackResponse,
            )
        )

    }

    /**
     * Logs the final outcome of a credit submission with the same loan figures as the submit
     * click, plus errorApiCode and errorApiDesc, which stay null when the caller omits them.
     */
    fun sendCreditAutoSubmissionCompletedEvent(
        listingId: Int,
        regUser: Boolean,
        userId: Int?,
        creditType: CreditType,
        carPrice: Double,
        creditTotalAmount: Double,
        creditFirstAmount: Double,
        creditMonthlyAmount: Double,
        creditRatePct: Double,

        completionStatus: CompletionStatus,
        hasError: Boolean,
        errorType: CreditErrorType? = null,
        errorApiCode: Int? = null,
        errorApiDesc: String? = null,

        ) {

        val creditTypeName = creditType.name.lowercase()
        val completionStatusName = completionStatus.name.lowercase()
        val errorTypeName = errorType?.name?.lowercase()

        // Each Boolean is mapped with if/else to an Int, e.g. hasError false becomes 0, to match
        // the Int fields the event takes.
        analyticsService.logEvent(
            CreditAutoSubmissionCompletedEvent(
                listingId = listingId,
                regUser = if (regUser) 1 else 0,
                userId = userId,

                creditType = creditTypeName,
                carPrice = carPrice,
                creditTotalAmount = creditTotalAmount,
                creditFirstAmount = creditFirstAmount,
                creditMonthlyAmount = creditMonthlyAmount,
                creditRatePct = creditRatePct,

                completionStatus = completionStatusName,
                hasError = if (hasError) 1 else 0,
                errorType = errorTypeName,
                errorApiCode = errorApiCode,
                errorApiDesc = errorApiDesc,
            )
        )

    }
}
