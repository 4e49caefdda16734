/*
 * Analytics event fired when listing-type selection starts; it carries only the user id.
 */
package com.selbevia.mashinakg.analytics.events

data class CreateListingSelectTypeStart(
    override val userId: Int,
) : Event(
    eventName = "create_listing_select_type_start",
    userId = userId
)
