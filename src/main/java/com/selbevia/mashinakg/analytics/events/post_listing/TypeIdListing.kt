/*
 * Lists the listing type ids that the analytics layer accepts and answers whether a given id is
 * one of them. PostListingAnalytics drops every step event after type selection whose typeId fails
 * this check.
 */
package com.selbevia.mashinakg.analytics.events.post_listing

enum class TypeIdListing(val id: Int) {
    CARS(1),
    LIGHT_COMMERCIAL(2),
    TRUCK_TRACTORS(3),
    TRAILERS(4),
    TRUCKS(5),
    BUSES(6),
    /**
     * The ids are not contiguous, so 7, 16 to 19, 25, 27 to 29, zero, negatives and anything above
     * 37 have no constant, and isValidTypeId returns false for them.
     */
    AUTO_CRANES(8),
    BULLDOZERS(9),
    FORKLIFTS(10),
    EXCAVATORS(11),
    AGRICULTURE(12),
    MUNICIPAL(13),
    SELF_LOADERS(14),
    CONSTRUCTION(15),
    MOTORCYCLES(20),
    BUGGY(21),
    ATV(22),
    SCOOTERS(23),
    KARTING(24),
    SNOWMOBILES(26),
    PARTS(30),
    TIRES(31),
    WHEELS(32),
    ACCESSORIES(33),
    OIL_AND_CHEMICALS(34),
    CARS_FOR_PARTS(35),
    COMMERCIAL_PARTS(36),
    PLATES(37);

    companion object {
        private val map = entries.associateBy(TypeIdListing::id)

        fun fromId(id: Int): TypeIdListing? = map[id]

        @JvmStatic
        fun isValidTypeId(typeId: Int): Boolean {
            return fromId(typeId) != null
        }
    }
}
