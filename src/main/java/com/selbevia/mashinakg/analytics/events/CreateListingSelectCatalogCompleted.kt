/*
 * Builds the analytics event for finishing the catalog step of listing creation and flattens it
 * into a string-keyed parameter map that is added onto the base event's map.
 */
package com.selbevia.mashinakg.analytics.events

import com.selbevia.mashinakg.analytics.events.post_listing.ListingBlocks
import com.selbevia.mashinakg.analytics.events.post_listing.PostListingErrorType

data class CreateListingSelectCatalogCompleted(
    override val userId: Int,
    val typeId: Int,
    val hasError: Boolean,
    val postListingErrorType: PostListingErrorType?,
    val completionStatus: CompletionStatus,
    val errorApiCode: Int?,
    val errorApiDesc: String?,
    val filledBlocks: ArrayList<ListingBlocks>?
) : Event("create_listing_select_catalog_completed", userId = userId) {

    /**
     * Enum values are sent as their lowercased constant names, so renaming a constant changes the
     * reported value. A null error type or null block list stays in the map as an entry with a
     * null value.
     */
    override fun toMap(): Map<String, Any?> {
        val completionStatusParam = completionStatus.name.lowercase()
        val errorTypeParam = postListingErrorType?.name?.lowercase()
        val filledBlocksParam = filledBlocks?.map { it.name.lowercase() }
        return super.toMap() + mapOf(
            Pair("type_id", typeId),
            Pair("completion_status", completionStatusParam),
            Pair("has_error", hasError),
            Pair("error_type", errorTypeParam),
            Pair("error_api_code", errorApiCode),
            Pair("error_api_desc", errorApiDesc),
            Pair("filled_blocks", filledBlocksParam)
        )
    }
}
