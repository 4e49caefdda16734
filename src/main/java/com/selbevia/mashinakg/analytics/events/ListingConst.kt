/*
 * Holds string constants for the create_listing flow name and the entry_point key.
 */
package com.selbevia.mashinakg.analytics.events

class ListingConst {
    companion object {
        const val FLOW_CREATE_LISTING = "create_listing"
        const val ENTRY_POINT_KEY = "entry_point"
    }
}
