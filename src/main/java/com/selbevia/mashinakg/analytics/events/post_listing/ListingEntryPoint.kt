/*
 * Declares a fixed set of three constants for the listing entry point.
 */
package com.selbevia.mashinakg.analytics.events.post_listing

/**
 * Reordering constants changes their ordinal values.
 */
enum class ListingEntryPoint { BOTTOM_NAVIGATION, USER_CABINET, BURGER_MENU }
