/*
 * Analytics event for a click in the auto-credit auth flow; userId may be null.
 */
package com.selbevia.mashinakg.analytics.events

data class CreditAutoAuthMbankClickEvent(
    val listingId: Int,
    val regUser: Int,
    override val userId: Int?,
) : Event(
    eventName = "credit_auto_auth_mbank_\u0441lick",
    userId = userId
) {
    /**
     * Appends listing_id and reg_user to the base event's map.
     */
    override fun toMap(): Map<String, Any?> = super.toMap() + mapOf(
        "listing_id" to listingId,
        "reg_user" to regUser,
    )
}
