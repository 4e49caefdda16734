/*
 * Records the outcome of listing creation as an analytics event, reporting the status plus
 * optional error details under snake_case keys.
 */
package com.selbevia.mashinakg.analytics.events

import com.selbevia.mashinakg.analytics.events.post_listing.PostListingErrorType

data class CreateListingCompleted(
    override val userId: Int,
    val typeId: Int,
    val hasError: Boolean,
    val postListingErrorType: PostListingErrorType?,
    val completionStatus: CompletionStatus,
    val errorApiCode: Int?,
    val errorApiDesc: String?
): Event("create_listing_completed", userId = userId) {
    override fun toMap(): Map<String, Any?> {
        // Enums are sent as lowercase names, and the safe calls send a null error_type when no
        // error type is set.
        return super.toMap() + mapOf(
            "type_id" to typeId,
            "completion_status" to completionStatus.name.lowercase(),
            "has_error" to hasError,
            "error_type" to postListingErrorType?.name?.lowercase(),
            "error_api_code" to errorApiCode,
            "error_api_desc" to errorApiDesc
        )
    }
}
