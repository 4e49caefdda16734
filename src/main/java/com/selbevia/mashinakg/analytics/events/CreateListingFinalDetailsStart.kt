/*
 * Records the start of the final-details step as an analytics event carrying only the listing type
 * id.
 */
package com.selbevia.mashinakg.analytics.events

data class CreateListingFinalDetailsStart(
    override val userId: Int,
    val typeId: Int
): Event("create_listing_final_details_start", userId = userId) {
    override fun toMap(): Map<String, Any?> {
        return super.toMap() + mapOf(
            "type_id" to typeId
        )
    }
}
