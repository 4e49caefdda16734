/*
 * Wraps the numeric identifier the server gives one uploaded image.
 */
package com.selbevia.mashinakg.postad.data

data class ImageData(val image_id: Int)
