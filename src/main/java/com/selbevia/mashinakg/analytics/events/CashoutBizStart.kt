/*
 * Builds the opening cashout analytics event, adding only the dealer flag to the base map.
 */
package com.selbevia.mashinakg.analytics.events

data class CashoutBizStart(
    override val userId: Int?,
    val dealerActive: Boolean
) : Event(eventName = "cashout_biz_start", userId = userId) {
    override fun toMap(): Map<String, Any?> {
        return super.toMap() + mapOf(
            "dealer_active" to dealerActive
        )
    }
}
