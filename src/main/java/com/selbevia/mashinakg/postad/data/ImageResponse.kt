/*
 * Envelope for an image upload reply, carrying outcome, status and image entries.
 */
package com.selbevia.mashinakg.postad.data

data class ImageResponse(
    val outcome: String,
    val data: List<ImageData>,
    val status: Int)
