/*
 * Records completion of the final-details step of listing creation as an analytics event,
 * combining location, media and description facts with status and error details.
 */
package com.selbevia.mashinakg.analytics.events

import com.selbevia.mashinakg.analytics.events.post_listing.PostListingErrorType

/**
 * Region and town ids are nullable, and null values are still emitted as map keys rather than
 * dropped.
 */
data class CreateListingFinalDetailsCompleted(
    override val userId: Int,
    val typeId: Int,
    val regionId: Int?,
    val townId: Int?,
    val vinPresent: Boolean,
    val videoPresent: Boolean,
    val photoCount: Int,
    val descriptionLength: Int,
    val hasError: Boolean,
    val photoError: Boolean,
    val phoneError: Boolean,
    val postListingErrorType: PostListingErrorType?,
    val completionStatus: CompletionStatus,
    val errorApiCode: Int?,
    val errorApiDesc: String?,
): Event("create_listing_final_details_completed", userId = userId) {
    override fun toMap(): Map<String, Any?> {
        // Property names don't always match keys: descriptionLength is sent as description_len.
        // Enums are lowercased, and a missing error type gives null.
        return super.toMap() + mapOf(
            "type_id" to typeId,
            "completion_status" to completionStatus.name.lowercase(),
            "region_id" to regionId,
            "town_id" to townId,
            "vin_present" to vinPresent,
            "video_present" to videoPresent,
            "photo_count" to photoCount,
            "description_len" to descriptionLength,
            "has_error" to hasError,
            "photo_error" to photoError,
            "phone_error" to phoneError,
            "error_type" to postListingErrorType?.name?.lowercase(),
            "error_api_code" to errorApiCode,
            "error_api_desc" to errorApiDesc
        )
    }
}
