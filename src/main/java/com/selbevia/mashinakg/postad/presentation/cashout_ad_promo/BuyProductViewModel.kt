/*
 * Reports analytics events for the screen where a user pays to promote a listing. The caller fills
 * the public fields first, and each send method then copies them into one call on its own
 * `CashoutAdPromoAnalytics` instance. Start, add-balance and pay events each have their own call.
 * Success, failure and abandonment all go through the same completed-event call and differ only in
 * status, error flag and error details. Any field the caller never assigns is sent at its default.
 */
package com.selbevia.mashinakg.postad.presentation.cashout_ad_promo

import androidx.lifecycle.ViewModel

import com.selbevia.mashinakg.analytics.events.CompletionStatus
import com.selbevia.mashinakg.analytics.events.cashout_ad_promo.CashoutAdPromoAnalytics
import com.selbevia.mashinakg.analytics.events.cashout_ad_promo.CashoutAdPromoErrorType

class BuyProductViewModel(): ViewModel() {

    /**
     * These ids keep their -1 defaults, and the balance keeps 0.0, until the caller assigns them;
     * the send methods send whatever value is current without checking it.
     */
    var userId: Int = -1
    var listingId: Int = -1
    var currentBalance: Double = 0.0
    var productId: Int = -1

    /**
     * A null option is handled in two ways. The pay event turns it into a non-null string with
     * `orEmpty()`, while both completed events pass the nullable value on as is.
     */
    var productOption: String? = null
    private val analytics: CashoutAdPromoAnalytics = CashoutAdPromoAnalytics()

    fun sendStartEvent() {
        analytics.sendCashoutAdPromoStartEvent(
            userId = userId,
            listingId = listingId,
            currentBalance = currentBalance,
            productId = productId
        )
    }

    fun sendAddBalanceClickEvent() {
        analytics.sendCashoutAdAddBalanceClickEvent(
            userId = userId,
            listingId = listingId,
            currentBalance = currentBalance,
            productId = productId
        )
    }

    fun sendPayEvent(finalPrice: Int) {
        analytics.sendCashoutAdPromoPayEvent(
            userId = userId,
            listingId = listingId,
            currentBalance = currentBalance,
            productId = productId,
            productOption = productOption.orEmpty(),
            amount = finalPrice
        )
    }

    fun sendSuccessCompletedEvent(finalPrice: Int) {
        analytics.sendCashoutAdPromoCompletedEvent(
            userId = userId,
            listingId = listingId,
            currentBalance = currentBalance,
            productId = productId,
            productOption = productOption,
            amount = finalPrice,
            completionStatus = CompletionStatus.SUCCESS,
            hasError = false
        )
    }

    /**
     * A failure is sent with completion status ABANDONED and `hasError` true. That error flag and
     * the error fields are what set it apart from `sendAbandonedEvent`, which sends the same
     * status.
     */
    fun sendFailedCompletedEvent(
        finalPrice: Int,
        errorType: CashoutAdPromoErrorType,
        errorApiCode: Int? = null,
        errorApiDesc: String? = null
    ) {
        analytics.sendCashoutAdPromoCompletedEvent(
            userId = userId,
            listingId = listingId,
            currentBalance = currentBalance,
            productId = productId,
            productOption = productOption,
            amount = finalPrice,
            completionStatus = CompletionStatus.ABANDONED,
            hasError = true,
            errorType = errorType,
            errorApiCode = errorApiCode,
            errorApiDesc = errorApiDesc
        )
    }

    /**
     * Unlike the other completed events, this one leaves out `productOption`, and it accepts a
     * null price.
     */
    fun sendAbandonedEvent(finalPrice: Int?) {
        analytics.sendCashoutAdPromoCompletedEvent(
            userId = userId,
            listingId = listingId,
            currentBalance = currentBalance,
            productId = productId,
            amount = finalPrice,
            completionStatus = CompletionStatus.ABANDONED,
            hasError = false,
        )
    }

}
