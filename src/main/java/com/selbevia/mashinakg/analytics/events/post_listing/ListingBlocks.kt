/*
 * Defines the catalog blocks a seller fills in and turns a set of raw block keys into a list of
 * those blocks, which the catalog-completed analytics event can carry as its filledBlocks
 * argument.
 */
package com.selbevia.mashinakg.analytics.events.post_listing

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

fun Set<String>.toListingBlocks(): ArrayList<ListingBlocks> {
    val blockMapping = mapOf(
        "make" to ListingBlocks.MAKE,
        "model" to ListingBlocks.MODEL,
        "year" to ListingBlocks.YEAR,
        "body" to ListingBlocks.BODY_TYPE,
        "generation" to ListingBlocks.GENERATION,
        "fuel" to ListingBlocks.FUEL,
        "transmission" to ListingBlocks.TRANSMISSION,
        "gear_box" to ListingBlocks.GEAR_BOX,
        "modification" to ListingBlocks.MODIFICATION,
        "steering_wheel" to ListingBlocks.STEERING_WHEEL
    )

    // Keys with no entry in the map, such as "Make" or "body_type", are silently dropped, and the
    // result follows the set's iteration order; for example, {"make", "year", "x"} gives [MAKE,
    // YEAR].
    return ArrayList(
        this.mapNotNull { blockMapping[it] }.distinct()
    )
}
