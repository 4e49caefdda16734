/*
 * Records a business call click during cashout, adding only the dealer_active flag to the base
 * Event map.
 */
package com.selbevia.mashinakg.analytics.events

data class CashoutBizCallClick(
    override val userId: Int,
    val dealerActive: Boolean
) : Event(
    eventName = "cashout_biz_call_click",
    userId = userId
) {
    override fun toMap(): Map<String, Any?> {
        return super.toMap() + mapOf(
            "dealer_active" to dealerActive
        )
    }
}
