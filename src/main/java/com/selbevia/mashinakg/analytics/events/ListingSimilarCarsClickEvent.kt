/*
 * Builds the listing_similar_cars_click payload by extending the base Event map with two listing
 * ids and reg_user.
 */
package com.selbevia.mashinakg.analytics.events

data class ListingSimilarCarsClickEvent(
    val listingId: Int,
    val clickListingId: Int,
    val regUser: Int,
    override val userId: Int?
) : Event(EVENT_NAME, userId = userId) {
    override fun toMap(): Map<String, Any?> {
        // The base map comes first, so on a key clash the values added here are the ones kept.
        return super.toMap() + mapOf(
            "listing_id" to this.listingId,
            "click_listing_id" to this.clickListingId,
            "reg_user" to this.regUser,
        )
    }

    companion object {
        private const val EVENT_NAME = "listing_similar_cars_click"
    }
}
