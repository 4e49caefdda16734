/*
 * Builds the analytics event for the phone step of listing creation, with the listing type, the
 * outcome and an optional error.
 */
package com.selbevia.mashinakg.analytics.events

import com.selbevia.mashinakg.analytics.events.post_listing.PostListingErrorType

data class CreateListingAddPhone(
    override val userId: Int,
    val typeId: Int,
    val completionStatus: CompletionStatus,
    val hasError: Boolean,
    val postListingErrorType: PostListingErrorType?
    ) : Event(eventName = "create_listing_add_phone", userId = userId) {
    override fun toMap(): Map<String, Any?> {
        // The error type goes under the key error in lowercase, or as null when none is given.
        return super.toMap() + mapOf(
            "type_id" to typeId,
            "completion_status" to completionStatus.name.lowercase(),
            "has_error" to hasError,
            "error" to postListingErrorType?.name?.lowercase()
        )
    }
}
