/*
 * Records the photo-adding step of listing creation as an analytics event and exposes its fields
 * under snake_case keys.
 */
package com.selbevia.mashinakg.analytics.events

data class CreateListingAddPhotos(
    override val userId: Int,
    val typeId: Int,
    val hasError: Boolean,
    val error: String?,
    val photoCount: Int,
    val photoFormats: ArrayList<String>,
    val photoSizes: ArrayList<Int>
): Event("create_listing_add_photos", userId = userId) {
    override fun toMap(): Map<String, Any?> {
        // With Map plus, these entries win over any same-named keys from the base map.
        return super.toMap() + mapOf(
            "type_id" to typeId,
            "has_error" to hasError,
            "error" to error,
            "photo_count" to photoCount,
            "photo_formats" to photoFormats,
            "photo_sizes" to photoSizes
        )
    }
}
