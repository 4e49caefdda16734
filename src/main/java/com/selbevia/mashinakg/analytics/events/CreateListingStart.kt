/*
 * Analytics event for the start of listing creation that also records where the user entered from.
 */
package com.selbevia.mashinakg.analytics.events

data class CreateListingStart(
    override val userId: Int,
    val entryPoint: String,
) : Event(
    eventName = "create_listing_start",
    userId = userId
) {
    /**
     * On a key clash, the entry_point value replaces the one from super.toMap(), since the
     * right-hand map wins in Kotlin's plus.
     */
    override fun toMap(): Map<String, Any?> {
        return super.toMap() + mapOf(
            "entry_point" to entryPoint
        )
    }

}
