/*
 * Describes a picked image by its URI, file name, uppercase extension and size in bytes.
 */
package com.selbevia.mashinakg.utils

import android.net.Uri

data class ImageInfo(
    val uri: Uri,
    val name: String,
    val extension: String,
    val sizeBytes: Long,
)
