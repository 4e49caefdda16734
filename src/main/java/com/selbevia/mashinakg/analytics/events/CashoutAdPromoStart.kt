/*
 * Records the start of the ad promotion cashout, adding only product, listing and current balance
 * to the base Event map.
 */
package com.selbevia.mashinakg.analytics.events

data class CashoutAdPromoStart(
    override val userId: Int,
    val productId: Int,
    val listingId: Int,
    val currentBalance: Double
) : Event(
    eventName = "cashout_ad_promo_start",
    userId = userId
) {
    override fun toMap(): Map<String, Any?> {
        return super.toMap() + mapOf(
            "product_id" to productId,
            "listing_id" to listingId,
            "current_balance" to currentBalance
        )
    }
}
