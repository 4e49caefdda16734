/*
 * Carries the values of a car listing as one immutable record with no logic of its own; as a data
 * class it compares by value and changes only through copy.
 */
package com.selbevia.mashinakg.postad.data

/**
 * Only the nullable properties, such as type_id, color and generation, can be left unset; mileage,
 * year and total_price are held as strings, while price is an Int.
 */
data class UpdateCarData(
    val source: Int,
    val slug: String,
    val type_id: Int?,
    val make: String,
    val model: String,
    val steering_wheel: Int?,
    val color: Int?,
    val condition: Int?,
    val mileage: String,
    val featured_option: Int?,
    val customs: String,
    val registration_country: Int,
    val exchange: Int?,
    val currency_id: Int,
    val price: Int,
    val total_price: String,
    val region_id: String,
    val town_id: String,
    val comment_allowed: Int,
    val description: String,
    val phone: List<String>,
    val year: String,
    val body: String,
    val generation: Long?,
    val fuel: Int,
    val transmission: String,
    val gear_box: Int?,
    val modification: String,
    val engine_volume: String,
    val vincode: String,
    val license_plate: String
)
