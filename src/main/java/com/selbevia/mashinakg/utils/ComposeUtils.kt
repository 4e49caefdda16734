/*
 * Holds shared helpers for Compose screens and the photo flow: a composable that measures text
 * height, a dashed border modifier, an Activity extension that checks storage permissions and
 * opens the image picker, a converter from ImageInfo to bitmaps, and small set and string helpers.
 * The picker's result callback is registered with MediaPickerResultHandler under the request code
 * before anything else happens.
 */
package com.selbevia.mashinakg.utils

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat

import com.selbevia.mashinakg.R
import com.selbevia.mashinakg.common.Constants
import com.selbevia.mashinakg.common.Utilities
import com.selbevia.mashinakg.postad.domain.MisingDataType
import com.gun0912.tedpicker.Config
import com.gun0912.tedpicker.ImagePickerActivity

import java.io.File
import java.util.ArrayList

/**
 * Returns the height of the tallest string when each one is laid out at fontSize and wrapped to
 * maxWidth, so a box of that height fits any of them; an empty list gives 0.dp. The pixel result
 * is remembered per strings, fontSize and maxWidth, then converted back to Dp.
 */
@Composable
fun calculateHeightDescription(
    strings: List<String>,
    fontSize: TextUnit,
    maxWidth: Dp
): Dp {
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current

    return remember(strings, fontSize, maxWidth) {
        val maxWidthPx = with(density) {
            maxWidth.roundToPx()
        }
        // Each string is measured on its own and only the largest pixel height is kept; for
        // example, heights of 40 and 72 px give 72.
        strings.maxOfOrNull { input ->
            val layoutResult = textMeasurer.measure(
                text = input,
                style = TextStyle(fontSize = fontSize),
                constraints = Constraints(maxWidth = maxWidthPx)
            )
            layoutResult.size.height
        } ?: 0
    }.let { heightPx ->
        with(density) { heightPx.toDp() }
    }
}

/**
 * Draws a dashed outline of shape behind the content, with dashes of length on and gaps of length
 * off, both 6.dp by default.
 */
fun Modifier.dashedBorder(
    width: Dp,
    color: Color,
    shape: Shape,
    on: Dp = 6.dp,
    off: Dp = 6.dp,
) = this.then(
    Modifier.drawWithCache {
        // drawWithCache reruns this block only when the size or the state it reads changes, so the
        // path and dash effect are not rebuilt on every frame.
        val path = Path()
        val outline = shape.createOutline(size, layoutDirection, this)
        path.addOutline(outline)
        val pathEffect = PathEffect.dashPathEffect(floatArrayOf(on.toPx(), off.toPx()), 0f)
        onDrawBehind {
            drawPath(
                path = path,
                color = color,
                style = Stroke(width = width.toPx(), pathEffect = pathEffect),
            )
        }
    }
)

/**
 * Opens the image picker for the remaining photo slots. If storage permissions are missing, it
 * requests them and returns without showing the picker, so the caller must call it again after the
 * permissions are granted.
 */
fun Activity.startPhotoPicker(
    numOfUploadedImages: Int,
    photoLimit: Int,
    requestCode: Int = 13,
    onResult: ((resultCode: Int, intent: Intent?) -> Unit)? = null)
{
    // The callback is registered before the permission checks, so it stays registered under
    // requestCode even when this call stops to ask for permissions.
    onResult?.let { MediaPickerResultHandler.setCallback(requestCode, it) }

    // API 33 and above check a different permission set from older versions; both paths ask for it
    // with request code 123.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        if (!Utilities.hasPermissions(
                this,
                *Constants.STORAGE_PERMISSIONS_33
            )
        ) {
            ActivityCompat.requestPermissions(
                this,
                Constants.STORAGE_PERMISSIONS_33,
                123
            )
            return
        }
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        if (!Utilities.hasPermissions(this, *Constants.STORAGE_PERMISSIONS)) {
            ActivityCompat.requestPermissions(
                this,
                Constants.STORAGE_PERMISSIONS,
                123
            )
            return
        }
    }

    try {
        val config = Config()
        config.cameraHeight = R.dimen.app_camera_height
        config.selectionMin = 1
        config.selectedBottomHeight = R.dimen.bottom_height
        config.selectedCloseImage = R.drawable.close_ic
        config.isFlashOn = false
        config.toolbarTitleRes = R.string.custom_title
        // Only the free slots can be picked; for example, a limit of 10 with 3 already uploaded
        // allows 7.
        config.selectionLimit = photoLimit - numOfUploadedImages
        config.photoUploadLimit = photoLimit
        ImagePickerActivity.setConfig(config)
        val intent = Intent(
            this,
            ImagePickerActivity::class.java
        )
        intent.putExtra(
            "type",
            4
        )
        startActivityForResult(
            intent,
            requestCode
        )
    } catch (e: SecurityException) {
        Utilities.showDialog(
            this,
            resources.getString(R.string.error_occured_please_try_again)
        )
    }
}

/**
 * Decodes each image file into a bitmap and skips missing files, files that fail to decode and any
 * item whose path throws, so the result may be shorter than the input.
 */
fun List<ImageInfo>.toBitmaps(): ArrayList<Bitmap> {
    val bitmapList = ArrayList<Bitmap>()

    this.forEach { img ->
        try {
            // A null path throws here and is caught below, so that item is only logged.
            val path = img.uri.path!!
            val file = File(path)

            if (file.exists()) {
                val imgBitmap = BitmapFactory.decodeFile(file.absolutePath)
                if (imgBitmap != null) {
                    bitmapList.add(imgBitmap)
                }
            } else {
                Log.e("toBitmaps", "Файл не существует: ${file.absolutePath}")
            }

        } catch (e: Exception) {
            Log.e("toBitmaps", "Ошибка при открытии файла: ${img.uri}", e)
        }
    }

    return bitmapList
}

/**
 * Returns a new set without item and leaves the input set unchanged.
 */
fun filterSet(collection: Set<MisingDataType>, item: MisingDataType): Set<MisingDataType> {
    return collection.filter { it != item }.toSet()
}

/**
 * Parses the string as an Int and returns defaultValue for null, empty or non-numeric input; for
 * example, "42" gives 42 and "4x" gives defaultValue.
 */
fun String?.stringToInt(defaultValue: Int?): Int? {
    return try {
        if (!this.isNullOrEmpty()) {
            this.toInt()
        } else {
            defaultValue
        }
    } catch (e: NumberFormatException) {
        defaultValue
    }
}
