/*
 * Groups a car's year, age, vincode, origin flags and pass results in one immutable record.
 */
package com.selbevia.mashinakg.postad.data

data class ValidationDetails(
    val car_year: Int,
    val car_age: Int,
    val vincode: String,
    val country_category: String,
    val is_cis_china_make: Boolean,
    val max_age_allowed: Int,
    val age_check_passed: Boolean,
    val has_valid_photos: Boolean
)
