/*
 * Lists the listing's media options with ids 1 to 3; fromId returns null for any other id.
 */
package com.selbevia.mashinakg.analytics.events.post_listing

    enum class ListingMediaOption(val id: Int) {
        PHOTO(1),
        YOUTUBE_VIDEO(2),
        AUTO_HIDE_PLATE(3);

        companion object {
            private val map = entries.associateBy(ListingMediaOption::id)
            fun fromId(id: Int) = map[id]
        }
    }
