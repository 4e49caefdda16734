package com.selbevia.mashinakg.postad.data

/**
 * Describes an updated ad, its autocredit possibility and any missing fields.
 */
data class UpdateAdData(
    val ad_id: Long,
    val slug: String,
    val is_autocredit_possible: Boolean,
    val missing_fields: List<String>
)
