/*
 * Reports the end of the type-selection step. Unlike the catalog and options completion events,
 * its type id is nullable and goes into the map unchanged.
 */
package com.selbevia.mashinakg.analytics.events

import com.selbevia.mashinakg.analytics.events.post_listing.PostListingErrorType

data class CreateListingSelectTypeCompleted(
    override val userId: Int,
    val typeId: Int?,
    val hasError: Boolean,
    val postListingErrorType: PostListingErrorType?,
    val completionStatus: CompletionStatus,
    val errorApiCode: Int?,
    val errorApiDesc: String?
) : Event(
    eventName = "create_listing_select_type_completed",
    userId = userId
) {

    /**
     * A null API error code or description and a null error type stay in the map as keys with null
     * values rather than being dropped.
     */
    override fun toMap(): Map<String, Any?> {
        val completionStatusParam = completionStatus.name.lowercase()
        val errorTypeParam = postListingErrorType?.name?.lowercase()
        return super.toMap() + mapOf(
            Pair("type_id", typeId),
            Pair("completion_status", completionStatusParam),
            Pair("has_error", hasError),
            Pair("error_type", errorTypeParam),
            Pair("error_api_code", errorApiCode),
            Pair("error_api_desc", errorApiDesc)
        )
    }
}
