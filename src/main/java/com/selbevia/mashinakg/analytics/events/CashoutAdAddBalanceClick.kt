/*
 * Analytics event for the add-balance click on an ad promo; userId overrides Event's property and
 * is also passed to its constructor.
 */
package com.selbevia.mashinakg.analytics.events

data class CashoutAdAddBalanceClick(
    override val userId: Int,
    val productId: Int,
    val listingId: Int,
    val currentBalance: Double,
) : Event(eventName = "cashout_ad_promo_add_balance_click", userId = userId) {

    /**
     * Adds product, listing and current balance to the base map.
     */
    override fun toMap(): Map<String, Any?> = super.toMap() + mapOf(
        "product_id" to productId,
        "listing_id" to listingId,
        "current_balance" to currentBalance,
    )
}
