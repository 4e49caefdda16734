/*
 * Small helpers for moving data between Android types: maps to Bundles, Intent extras back to
 * maps, nullable JSON reads, camelCase renaming, content-URI size and type queries, and a View
 * visibility check.
 */
package com.selbevia.mashinakg.utils

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View

import org.json.JSONObject

/**
 * Null values are skipped, so their keys are absent from the Bundle; types with no matching setter
 * are stored as their toString.
 */
fun mapToBundle(map: Map<String, Any?>): Bundle {
    val bundle = Bundle()

    map.forEach { (key, value) ->
        when (value) {
            null -> return@forEach
            is String -> bundle.putString(key, value)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Double -> bundle.putDouble(key, value)
            is Float -> bundle.putFloat(key, value)
            is Boolean -> bundle.putBoolean(key, value)
            is Bundle -> bundle.putBundle(key, value)

            is CharSequence -> bundle.putCharSequence(key, value)
            is ArrayList<*> -> {
                if (value.isEmpty()) {
                    bundle.putStringArrayList(key, arrayListOf())
                } else {
                    // The first element decides the list type, e.g. [1, 2] becomes an integer list
                    // and [1.5] the string list ["1.5"].
                    when (value[0]) {
                        is String -> bundle.putStringArrayList(key, value as ArrayList<String>)
                        is Int -> bundle.putIntegerArrayList(key, value as ArrayList<Int>)
                        else -> bundle.putStringArrayList(
                            key,
                            ArrayList(value.map { it.toString() })
                        )
                    }
                }
            }

            is List<*> -> {
                bundle.putStringArrayList(key, ArrayList(value.map { it?.toString() }))
            }

            else -> bundle.putString(key, value.toString()) // fallback
        }
    }

    return bundle
}

/**
 * The first pass splits lower-or-digit before upper (userId to user_Id), the second splits an
 * acronym from the next word (HTTPServer to HTTP_Server), then lowercasing gives user_id and
 * http_server.
 */
fun String.camelToSnake(): String =
    replace(Regex("([a-z0-9])([A-Z])"), "$1_$2")
        .replace(Regex("([A-Z]+)([A-Z][a-z])"), "$1_$2")
        .lowercase()

/**
 * Null when the key is missing, holds JSONObject.NULL, or holds a value that is not a T, since
 * reified T makes the cast checked.
 */
inline fun <reified T> JSONObject.getValueOrNull(key: String): T? =
    if (!has(key)) null
    else {
        opt(key).takeIf { it != JSONObject.NULL } as? T
    }

fun JSONObject.keysSet(): Set<String> =
    keys().asSequence().toSet()

// Nested bundles are flattened one level into maps
fun Intent.dumpExtras(): Map<String, Any?> {
    val bundle = extras ?: return linkedMapOf()

    return bundle.keySet().associateWith { key ->
        when (val value = bundle.get(key)) {
            is Bundle -> value.keySet().associateWith { value.get(it) }
            else -> value
        }
    }
}

/**
 * The result keeps the order and count of uris; -1 marks a failed query, no row or no size column;
 * 2047 bytes truncates to 1.
 */
fun Context.getPhotoSizesKb(uris: List<Uri>): ArrayList<Int> {
    return uris.mapTo(arrayListOf()) { uri ->
        contentResolver.query(
            uri,
            arrayOf(OpenableColumns.SIZE),
            null,
            null,
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (sizeIndex != -1) {
                    (cursor.getLong(sizeIndex) / 1024).toInt()
                } else -1
            } else -1
        } ?: -1
    }
}

/**
 * Takes the MIME subtype, e.g. image/JPEG gives jpeg, or "unknown" when no type is reported.
 */
fun Context.getPhotoFormats(uris: List<Uri>): ArrayList<String> =
    uris.mapTo(arrayListOf()){ uri ->
        contentResolver.getType(uri)
            ?.substringAfter('/')
            ?.lowercase()
            ?: "unknown"
    }

/**
 * Integer division: a 100x200 view with 100x99 visible gives 9900*100/20000 = 49, failing the
 * default 50.
 */
fun View.isVisibleOnScreen(minVisiblePercent: Int = 50): Boolean{
    if (!isShown) return false

    val rect = Rect()
    if (!getGlobalVisibleRect(rect)) return false

    val visibleArea = rect.width() * rect.height()
    val totalArea = width * height

    if (totalArea <= 0) return false

    val visiblePercent = (visibleArea * 100) / totalArea
    return visiblePercent >= minVisiblePercent
}
