package com.selbevia.mashinakg.analytics.events.post_listing

/**
 * Catalog-step blocks. toListingBlocks is the only place here that maps string keys to them.
 */
enum class ListingBlocks {
    MAKE,
    MODEL,
    YEAR,
    BODY_TYPE,
    GENERATION,
    FUEL,
    TRANSMISSION,
    GEAR_BOX,
    MODIFICATION,
    STEERING_WHEEL
}
