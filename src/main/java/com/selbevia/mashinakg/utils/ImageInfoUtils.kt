/*
 * Builds an ImageInfo from a URI. For content URIs it reads the display name and size from the
 * content resolver, and otherwise it falls back to the last path segment for the name.
 */
@file:JvmName("ImageInfoKt")

package com.selbevia.mashinakg.utils

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

fun getImageInfoFromUri(context: Context, uri: Uri): ImageInfo {
    var fileName = "Unknown"
    var fileSize = 0L

    if (uri.scheme == "content") {
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            if (cursor.moveToFirst()) {
                if (nameIndex != -1) fileName = cursor.getString(nameIndex)
                if (sizeIndex != -1) fileSize = cursor.getLong(sizeIndex)
            }
        }
    }

    // Non-content URIs, and content URIs whose query yields no name, use the part after the last
    // slash; their size stays 0.
    if (fileName == "Unknown") {
        val path = uri.path ?: ""
        fileName = path.substringAfterLast('/')
    }

    // "photo.jpg" gives "JPG", and a name without a dot gives "FILE".
    val extension = fileName.substringAfterLast('.', "File").uppercase()

    return ImageInfo(uri, fileName, extension, fileSize)
}
