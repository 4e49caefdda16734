/*
 * Records the ad promotion cashout payment step; unlike the completed event, the option and amount
 * here are non-null.
 */
package com.selbevia.mashinakg.analytics.events

data class CashoutAdPromoPay(
    override val userId: Int,
    val productId: Int,
    val listingId: Int,
    val currentBalance: Double,
    val productOption: String,
    val amount: Int
) : Event(
    eventName = "cashout_ad_promo_pay",
    userId = userId
) {
    override fun toMap(): Map<String, Any?> {
        // Keys added here replace any equal keys coming from super.toMap().
        return super.toMap() + mapOf(
            "product_id" to productId,
            "listing_id" to listingId,
            "current_balance" to currentBalance,
            "product_option" to productOption,
            "amount" to amount
        )
    }
}
