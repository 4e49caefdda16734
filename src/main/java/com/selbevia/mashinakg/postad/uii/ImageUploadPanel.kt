/*
 * Adapts a list held by the caller into the MutableState that ImageUploadPanelContent reads and
 * writes, and supplies the prompt shown in the empty photo card.
 */
package com.selbevia.mashinakg.postad.uii

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selbevia.mashinakg.utils.ImageInfo

/**
 * The photo panel of the credit-data screen. The list stays with the caller: the panel drawn by
 * ImageUploadPanelContent reads it and hands every new list to onImageInfosChange, also
 * from the picker's result that arrives later.
 */
@Composable
fun ImageUploadPanel(
    context: Activity,
    imageInfos: List<ImageInfo>,
    onImageInfosChange: (List<ImageInfo>) -> Unit,
    maxFiles: Int,
    allowedExtensions: List<String>,
    maxFileSizeMB: Int
) {
    // rememberUpdatedState lets the single remembered state object below see the list and callback
    // of the latest composition rather than the first.
    val currentImageInfos by rememberUpdatedState(imageInfos)
    val currentOnChange by rememberUpdatedState(onImageInfosChange)
    val imagesState = remember {
        // The state stores nothing: reading value returns the caller's current list and writing it
        // calls onImageInfosChange, so the panel changes only once the caller passes the new list
        // back in.
        object : MutableState<List<ImageInfo>> {
            override var value: List<ImageInfo>
                get() = currentImageInfos
                set(value) = currentOnChange(value)

            override fun component1() = value
            /**
             * Returns a setter that writes through value, so destructuring this state works as for
             * a normal MutableState.
             */
            override fun component2(): (List<ImageInfo>) -> Unit = { value = it }
        }
    }
    // The content object is rebuilt only when one of these four keys changes, while it keeps the
    // same imagesState; the trailing call composes it.
    remember(context, maxFiles, allowedExtensions, maxFileSizeMB) {
        ImageUploadPanelContent(context, imagesState, maxFiles, allowedExtensions, maxFileSizeMB)
    }()
}

/**
 * The prompt inside the empty, dashed photo card; the card itself opens the picker.
 */
@Composable
fun ButtonContent() {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
        Text(
            modifier = Modifier.padding(top = 8.dp),
            text = "Добавить фото",
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            color = MaterialTheme.colorScheme.onBackground,
            lineHeight = 20.sp
        )
    }
}
