/*
 * Records a credit_auto_calc_view analytics event, adding entry point, listing and reg_user to the
 * shared Event map.
 */
package com.selbevia.mashinakg.analytics.events

data class CreditAutoViewEvent(
    val entryPoint: String,
    val listingId: Int,
    val regUser: Int,
    override val userId: Int?,
) : Event("credit_auto_calc_view", userId = userId) {
    override fun toMap(): Map<String, Any?> = super.toMap() + mapOf(
        "entry_point" to entryPoint,
        "listing_id" to listingId,
        "reg_user" to regUser
    )
}
