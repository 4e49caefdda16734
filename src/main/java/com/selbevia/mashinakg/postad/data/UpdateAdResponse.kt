package com.selbevia.mashinakg.postad.data

/**
 * Envelope for the ad update reply, wrapping one UpdateAdData with outcome and status.
 */
data class UpdateAdResponse(
    val outcome: String,
    val data: UpdateAdData,
    val status: Int
)
