/*
 * Marks the start of the options step, sending the type id on top of the base event map.
 */
package com.selbevia.mashinakg.analytics.events

data class CreateListingSelectOptionsStart(
    override val userId: Int,
    val typeId: Int
) : Event(
    eventName = "create_listing_select_options_start",
    userId = userId
) {

    override fun toMap(): Map<String, Any?> {
        return super.toMap() + mapOf(
            Pair("type_id", typeId)
        )
    }
}
