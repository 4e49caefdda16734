/*
 * Enumerates the extra listing details, such as colour, equipment and options, each with a numeric
 * id. An id is turned back into its constant through a lookup map that the companion object builds
 * once.
 */
package com.selbevia.mashinakg.analytics.events.post_listing

    enum class ListingDetailAdditional(val id: Int) {
        COLOR(1),
        CONDITION(2),
        MILEAGE(3),
        BODY_KIT(4),
        TINTING(5),
        SPOILER(6),
        ALLOY_WHEELS(7),
        SUNROOF(8),
        WINCH(9),
        ROOF_RAILS(10),
        ROOF_BOX(11),
        TOW_HOOK(12),
        PANORAMIC_ROOF(13),
        VELOUR(14),
        LEATHER(15),
        CURTAINS(16),
        ALCANTARA(17),
        COMBINED(18),
        WOOD(19),
        CD(20),
        DVD(21),
        MP3(22),
        USB(23),
        SUBWOOFER(24),
        ABS(25),
        TCS(26),
        /**
         * The ids jump from 26 to 33 here, so 27 through 32 have no constant and fromId returns
         * null for each of them.
         */
        ESP(33),
        AIRBAGS(34),
        PARKTRONIC(35),
        REAR_CAMERA(36),
        CAMERA_360(37),
        FULL_ELECTRIC_PACKAGE(38),
        ALARM(39),
        AUTOSTART(40),
        AIR_CONDITIONER(41),
        CLIMATE_CONTROL(42),
        GAS_EQUIPMENT(43),
        CRUISE_CONTROL(44),
        HEATED_FRONT_SEATS(45),
        HEATED_MIRRORS(46),
        XENON(47),
        BI_XENON(48),
        HEADLIGHT_WASHERS(49),
        AIR_SUSPENSION(50),
        SEAT_MEMORY(51),
        STEERING_MEMORY(52),
        RAIN_SENSOR(53),
        LIGHT_SENSOR(54),
        ONBOARD_COMPUTER(55),
        HEADLIGHT_ADJUSTER(56),
        CENTRAL_LOCK(57),
        KEYLESS_ENTRY(58),
        HEATED_STEERING(59),
        VENTILATED_SEATS(60),
        LASER_HEADLIGHTS(61),
        LED_HEADLIGHTS(62),
        LISTING_TEXT(63),
        CREDIT_AVAILABLE(64);

        companion object {
            /**
             * associateBy keys every constant by its id; all ids here are distinct, so no entry
             * overwrites another.
             */
            private val map = entries.associateBy(ListingDetailAdditional::id)
            /**
             * Returns null for any id that is not listed, so fromId(30) is null while fromId(33)
             * is ESP; callers must handle that null.
             */
            fun fromId(id: Int) = map[id]
        }
    }
