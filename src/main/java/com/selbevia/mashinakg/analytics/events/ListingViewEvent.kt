/*
 * Builds the listing_view payload: the base Event map extended with listing_id, entry_point and
 * reg_user, whose values win over same-named base keys.
 */
package com.selbevia.mashinakg.analytics.events

data class ListingViewEvent(
    val listingId: Int,
    val entryPoint: String,
    val regUser: Int,
    override val userId: Int?
) : Event(EVENT_NAME, userId = userId) {
    override fun toMap(): Map<String, Any?> {
        return super.toMap() + mapOf(
            "listing_id" to this.listingId,
            "entry_point" to this.entryPoint,
            "reg_user" to this.regUser,
        )
    }

    companion object {
        private const val EVENT_NAME = "listing_view"
    }
}
