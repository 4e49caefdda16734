/*
 * Reports the end of the options step by turning the status and the optional error type into
 * lowercased names and merging them with the base event map.
 */
package com.selbevia.mashinakg.analytics.events

import com.selbevia.mashinakg.analytics.events.post_listing.PostListingErrorType

data class CreateListingSelectOptionsCompleted(
    override val userId: Int,
    val typeId: Int,
    val hasError: Boolean,
    val postListingErrorType: PostListingErrorType?,
    val completionStatus: CompletionStatus
) : Event("create_listing_select_options_completed", userId = userId) {


    /**
     * With the map plus operator, these keys replace any same-named keys that super.toMap()
     * already returned.
     */
    override fun toMap(): Map<String, Any?> {
        val postListingErrorTypeParam = postListingErrorType?.name?.lowercase()
        val submitStatusParam = completionStatus.name.lowercase()
        return super.toMap() + mapOf(
            Pair("type_id", typeId),
            Pair("has_error", hasError),
            Pair("error_type", postListingErrorTypeParam),
            Pair("completion_status", submitStatusParam)
        )
    }
}
