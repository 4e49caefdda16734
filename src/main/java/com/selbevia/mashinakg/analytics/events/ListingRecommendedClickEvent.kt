/*
 * Carries the listing_recommended_click payload: two listing ids and reg_user, appended to the
 * base Event map.
 */
package com.selbevia.mashinakg.analytics.events

data class ListingRecommendedClickEvent(
    val listingId: Int,
    val clickListingId: Int,
    val regUser: Int,
    override val userId: Int?
) : Event(EVENT_NAME, userId = userId) {
    override fun toMap(): Map<String, Any?> {
        // With map plus, these keys replace any same-named entries that super.toMap() returns.
        return super.toMap() + mapOf(
            "listing_id" to this.listingId,
            "click_listing_id" to this.clickListingId,
            "reg_user" to this.regUser,
        )
    }

    companion object {
        private const val EVENT_NAME = "listing_recommended_click"
    }
}
