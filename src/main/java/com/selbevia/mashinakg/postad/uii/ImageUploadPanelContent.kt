/*
 * Renders a Compose panel for picking ad photos and keeps the chosen list in a MutableState that
 * the caller owns and passes in. With an empty list, a dashed card opens the photo picker and the
 * result replaces the list. Otherwise each image gets a preview row with a delete action, and an
 * add row, shown only below maxFiles, opens the picker for the remaining count and appends the
 * result. Requirement rows below are chosen from an extension and size check over the current
 * list. Picker results arrive through startPhotoPicker's onResult callback, which reads URIs from
 * the "image_uris" extra and maps them with getImageInfoFromUri.
 */
package com.selbevia.mashinakg.postad.uii

import android.app.Activity
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selbevia.mashinakg.utils.ImageInfo
import com.selbevia.mashinakg.utils.dashedBorder
import com.selbevia.mashinakg.utils.getImageInfoFromUri
import com.selbevia.mashinakg.utils.startPhotoPicker
import java.util.Locale

/**
 * Reading imageInfos.value inside invoke makes this composable recompose whenever the caller or a
 * picker callback assigns a new list to the shared state.
 */
internal class ImageUploadPanelContent(
    private val activity: Activity,
    private val imageInfos: MutableState<List<ImageInfo>>,
    private val maxFiles: Int,
    private val allowedExtensions: List<String>,
    private val maxFileSizeMB: Int
) {

    /**
     * As an invoke operator, an instance is called like a composable function, for example
     * content().
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 20.dp)
        ) {
            // The empty and non-empty branches are chosen from the same state read, so assigning a
            // non-empty list swaps the dashed card for the preview list.
            if (imageInfos.value.isEmpty()) {
                // UI when empty
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(200.dp)
                        .dashedBorder(
                            width = 2.dp,
                            color = MaterialTheme.colorScheme.surfaceDim,
                            shape = RoundedCornerShape(16.dp)
                        )
                        .clickable {
                            // The list is empty here, so the full maxFiles limit goes to the
                            // picker.
                            launchPickerForEmpty(
                                activity,
                                maxFiles,
                                imageInfos
                            )
                        },
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceContainerLow
                    ),
                    shape = RoundedCornerShape(16.dp)
                ) {
                    ButtonContent()
                }
            } else {
                // UI with images
                Column(
                    verticalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    // Each delete lambda captures its own ImageInfo, so removal goes by equality
                    // rather than by position.
                    imageInfos.value.forEach { image ->
                        FileItemPreview(
                            imageUri = image.uri,
                            fileName = image.name,
                            onDeleteClick = {
                                removeImage(image, imageInfos)
                            }
                        )
                    }

                    // Add file button
                    if (imageInfos.value.size < maxFiles) {
                        // Because clickable comes after padding, the 6 dp side strips sit outside
                        // the click area.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(43.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(MaterialTheme.colorScheme.background)
                                .padding(horizontal = 6.dp)
                                .clickable {
                                    launchPickerForMore(
                                        activity,
                                        maxFiles,
                                        imageInfos
                                    )
                                },
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.Add,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.primary
                            )

                            Text(
                                modifier = Modifier.padding(horizontal = 10.dp),
                                text = "Добавить файл",
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                                color = MaterialTheme.colorScheme.onBackground,
                                lineHeight = 20.sp
                            )
                        }
                    }
                }
            }

            // Requirements
            Column(
                modifier = Modifier
                    .padding(top = 15.dp, bottom = 0.dp)
            ) {
                // Validate files function
                val validateFiles: (List<ImageInfo>) -> Pair<Boolean?, Boolean?> = { files ->
                    val invalidExtension =
                        if (files.isNotEmpty()) files.any {
                            // Extensions are uppercased with Locale.ROOT, so allowedExtensions
                            // must hold uppercase entries. For example "jpg" becomes "JPG", and
                            // the Turkish dotted-I case mapping cannot change the result.
                            !allowedExtensions.contains(it.extension.uppercase(Locale.ROOT))
                        } else null

                    val invalidSize =
                        if (files.isNotEmpty()) files.any { it.sizeBytes > maxFileSizeMB * 1024L * 1024L } else null

                    invalidExtension to invalidSize
                }
                // Both flags are null for an empty list, so the rows below get a neutral isError.
                // The size limit is computed in Long to avoid Int overflow, so maxFileSizeMB = 20
                // gives 20,971,520 bytes.
                var (invalidExtension, invalidSize) = validateFiles(imageInfos.value)

                // The format hint shows as a neutral tip while the list is empty and as an error
                // once any file fails. It disappears once every file passes.
                if (invalidExtension == true || imageInfos.value.isEmpty()) {
                    RequirementRow(
                        text = "Допустимый формат: JPG/PNG/HEIC",
                        isError = invalidExtension
                    )
                }

                // The size hint follows the same rule: it is neutral when the list is empty, an
                // error when any file is over the limit, and hidden once all files fit.
                if (invalidSize == true || imageInfos.value.isEmpty()) {
                    RequirementRow(
                        text = "Файл должен быть не более 20 МБ",
                        isError = invalidSize
                    )
                }

                // The file-count hint appears only before any file is chosen.
                if (imageInfos.value.isEmpty()) {
                    RequirementRow(
                        text = "Добавьте максимум до 12ти файлов ",
                        isError = null
                    )
                }

                // With maxFiles = 12 and 5 images, remaining is 7. The row hides once the list
                // reaches maxFiles.
                if (imageInfos.value.isNotEmpty() && imageInfos.value.size < maxFiles) {
                    val remaining = maxFiles - imageInfos.value.size
                    RequirementRow(
                        text = "Можно добавить еще $remaining фото",
                        isError = false
                    )
                }
            }
        }
    }

    /**
     * This picker's result replaces the list outright. A cancelled pick, null data or a missing
     * extra leaves the state unchanged.
     */
    private fun launchPickerForEmpty(
        activity: Activity,
        maxSize: Int,
        imagesStateHolder: MutableState<List<ImageInfo>>
    ) {
        activity.startPhotoPicker(
            requestCode = 0,
            numOfUploadedImages = 0, photoLimit = maxSize,
            onResult = { resultCode, data ->
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The extra is read with the typed getParcelableArrayListExtra overload, which
                    // returns null when the key is absent, so the let block is then skipped.
                    data.getParcelableArrayListExtra<Uri>("image_uris")?.let { uris ->
                        val images = uris.mapNotNull {
                            // URIs for which getImageInfoFromUri returns null are dropped by
                            // mapNotNull, so fewer images than were picked can arrive.
                            getImageInfoFromUri(activity, it)
                        }
                        imagesStateHolder.value = images
                    }
                }
            }
        )
    }

    private fun removeImage(
        image: ImageInfo,
        imageinfosStateHolder: MutableState<List<ImageInfo>>
    ) {
        // The minus operator builds a new list without the first element equal to image, and
        // assigning that new instance is what triggers recomposition.
        imageinfosStateHolder.value = imageinfosStateHolder.value - image
    }

    private fun launchPickerForMore(
        activity: Activity,
        maxSize: Int,
        imagesStateHolder: MutableState<List<ImageInfo>>
    ) {
        // The remaining count is taken when the picker opens, for example 12 − 9 = 3, and passed
        // as photoLimit.
        val remaining = maxSize - imagesStateHolder.value.size
        activity.startPhotoPicker(
            requestCode = 0,
            numOfUploadedImages = 0, photoLimit = remaining,
            onResult = { resultCode, data ->
                if (resultCode == Activity.RESULT_OK && data != null) {
                    data.getParcelableArrayListExtra<Uri>("image_uris")?.let { uris ->
                        val newImages = uris.mapNotNull { uri ->
                            getImageInfoFromUri(activity, uri)
                        }
                        // New images are appended to the list as it stands when the result
                        // arrives, without removing duplicates, and the new list instance triggers
                        // recomposition.
                        imagesStateHolder.value = imagesStateHolder.value + newImages
                    }
                }
            }
        )
    }
}
