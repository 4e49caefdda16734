/*
 * Renders a scrolling form that asks only for the items named in setMissingFields (car photos,
 * VIN, license plate) and hands the collected values back through callbacks. Typed text and picked
 * images live in remembered Compose state inside the screen. A derived flag enables the apply
 * button only when every requested item has a value. Apply converts the ImageInfo list with
 * toBitmaps and passes it with both strings, while skip just calls back. A bottom sheet is shown
 * while a shared boolean state is true, and the file ends with two standalone rows: one tints a
 * check icon by a three-way flag, the other shows a file thumbnail, name and delete button.
 */
package com.selbevia.mashinakg.postad.uii

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import com.selbevia.mashinakg.postad.domain.MisingDataType
import com.selbevia.mashinakg.utils.ImageInfo
import com.selbevia.mashinakg.utils.MashinaTheme
import com.selbevia.mashinakg.utils.toBitmaps

/**
 * Fields absent from setMissingFields are neither drawn nor required. Their values still reach
 * onApplyClick at whatever they were initialised to, because apply always sends all three values
 * regardless of which fields were shown.
 */
@Composable
fun AddDataFoCarCreditScreen(
    setMissingFields: Set<MisingDataType>,
    onApplyClick: (
        images: List<Bitmap>,
        vin: String,
        licensePlate: String,
    ) -> Unit,
    onSkipClick: () -> Unit,
) {


    // Held with remember, so the text survives recomposition but not a configuration change or
    // process recreation, which would need rememberSaveable.
    var vin by remember { mutableStateOf("") }
    var plateNumber by remember { mutableStateOf("") }

    val context = LocalContext.current
    val activity = context as Activity

    // The MutableState object is kept next to the delegated showDialog so that the same instance
    // can be handed to BottomSheetContent. Writes through either name change one state and drive
    // the showDialog check near the end.
    val showDialogState = remember { mutableStateOf(false) }
    var showDialog by showDialogState
    // This screen never checks these three limits itself; it only forwards them unchanged to
    // ImageUploadPanel.
    val allowedExtensions = listOf("JPG", "PNG", "HEIC")
    val maxFiles = 12
    val maxFileSizeMB = 20
    // Replaced as a whole list by ImageUploadPanel through onImageInfosChange. It is the only
    // source both for the images check in canApply and for the bitmaps sent on apply.
    var imageInfos by remember { mutableStateOf(emptyList<ImageInfo>()) }

    MashinaTheme {

        // Padding comes before verticalScroll, so the horizontal inset belongs to the scroll
        // container and the content scrolls inside the padded area.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState())
        ) {

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp),
                shape = RoundedCornerShape(10.dp),
                colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface)
            ) { }

            Text(
                "Ваши данные необходимы для продажи в кредит. Они не " +
                        "будут переданы третьим лицам и не будут " +
                        "публиковаться.",
                modifier = Modifier.padding(vertical = 10.dp),
                color = MaterialTheme.colorScheme.onTertiary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Normal,
                lineHeight = 16.sp,
            )

            // Every section is gated on membership in the set. With an empty set, only the notice
            // text and the two buttons appear, and canApply is true from the start.
            if (MisingDataType.IMAGES in setMissingFields)
            {
                Text(
                    "Фото автомобиля",
                    modifier = Modifier.padding(vertical = 10.dp),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Normal,
                    lineHeight = 16.sp,
                )

                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surfaceContainerLow)
                ) {
                    // Hoisted state: the panel reads the current list and reports a new one, which
                    // this screen stores. The panel keeps no list of its own that the apply button
                    // sees.
                    ImageUploadPanel(
                        context = activity,
                        imageInfos = imageInfos,
                        onImageInfosChange = { imageInfos = it },
                        maxFiles = maxFiles,
                        allowedExtensions = allowedExtensions,
                        maxFileSizeMB = maxFileSizeMB
                    )
                }
            }


            if (MisingDataType.VINCODE in setMissingFields)
            {
                // VIN INPUT
                Column(modifier = Modifier.padding(top = 16.dp)) {

                    Text(
                        "VIN / Номер кузова",
                        modifier = Modifier.padding(bottom = 4.dp),
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Normal,
                        lineHeight = 16.sp,
                    )

                    OutlinedTextField(
                        value = vin,
                        onValueChange = {
                            if (it.length <= 17 && it.matches(Regex("^[A-Za-z0-9]*$")))
                                vin = it
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            disabledTextColor = MaterialTheme.colorScheme.onSurface,
                            disabledContainerColor = MaterialTheme.colorScheme.surfaceContainer,
                            errorCursorColor = MaterialTheme.colorScheme.error,
                            disabledBorderColor = MaterialTheme.colorScheme.outline,
                            errorBorderColor = MaterialTheme.colorScheme.error
                        ),
                        placeholder = { }
                    )

                    Text(
                        "Укажите VIN код или загрузите техпаспорт ваш" +
                                "его автомобиля и получите бонус 50 сом на " +
                                "баланс Mashina.kg.",
                        modifier = Modifier.padding(start = 6.dp, top = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Normal,
                        lineHeight = 16.sp,
                    )

                    // Only this button opens the sheet, by setting the shared state to true;
                    // closing happens through the sheet's dismiss callback or through
                    // BottomSheetContent, which holds the same state.
                    TextButton(
                        onClick = { showDialog = true },
                        modifier = Modifier.align(Alignment.End),
                    ) {
                        Text(
                            "Как заполнить",
                            textDecoration = TextDecoration.Underline,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Normal,
                            letterSpacing = TextUnit(0.5f, TextUnitType.Sp),
                            lineHeight = 16.sp
                        )
                    }
                }
            }


            if (MisingDataType.LICENSE_PLATE in setMissingFields)
            {

                // LICENSE PLATE
                Column(modifier = Modifier.padding(top = 16.dp)) {

                    Text(
                        "Гос номер авто",
                        modifier = Modifier.padding(bottom = 4.dp),
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Normal,
                        lineHeight = 16.sp,
                    )

                    OutlinedTextField(
                        value = plateNumber,
                        onValueChange = {
                            if (it.length <= 15 && it.matches(Regex("^[A-Za-z0-9]*$")))
                                plateNumber = it
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            disabledTextColor = MaterialTheme.colorScheme.onSurface,
                            disabledContainerColor = MaterialTheme.colorScheme.surfaceContainer,
                            errorCursorColor = MaterialTheme.colorScheme.error,
                            disabledBorderColor = MaterialTheme.colorScheme.outline,
                            errorBorderColor = MaterialTheme.colorScheme.error
                        ),
                        placeholder = { }
                    )

                    Text(
                        "Примеры номеров: 01KG111AAA, B1111A, B1111AA",
                        modifier = Modifier.padding(start = 6.dp, top = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        lineHeight = 16.sp
                    )
                }
            }

            Spacer(Modifier.height(28.dp))

            // The derived block reads plain captured values, not State objects, so derivedStateOf
            // alone would never update. The remember keys rebuild it whenever vin, plateNumber,
            // imageInfos or the set changes, and that is what refreshes the button.
            val canApply = remember(vin, plateNumber, imageInfos, setMissingFields) {
                derivedStateOf {

                    // Each check passes automatically when its field was not requested. Example:
                    // with the set {VINCODE, IMAGES}, vin "ABC" and no images, vinValid is true,
                    // plateNumberValid is true because the plate was not asked for,
                    // imageInfosValid is false, so the button stays disabled. Because the input
                    // filters reject whitespace, isNotBlank here amounts to a non-empty check.
                    val vinValid = if (MisingDataType.VINCODE in setMissingFields) vin.isNotBlank() else true
                    val plateNumberValid = if (MisingDataType.LICENSE_PLATE in setMissingFields) plateNumber.isNotBlank() else true
                    val imageInfosValid = if (MisingDataType.IMAGES in setMissingFields) imageInfos.isNotEmpty() else true

                    vinValid && plateNumberValid && imageInfosValid
                }
            }

            // APPLY BUTTON
            Button(
                onClick = {
                    onApplyClick(imageInfos.toBitmaps(), vin, plateNumber)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp),
                enabled = canApply.value,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.inverseOnSurface,
                    disabledContainerColor = MaterialTheme.colorScheme.tertiary,
                    disabledContentColor = MaterialTheme.colorScheme.onTertiaryContainer
                )
            ) { AllowSaleInCreditButtonText() }

            // SKIP BUTTON
            Button(
                onClick = { onSkipClick() },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 20.dp)
                    .height(40.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.tertiary,
                    contentColor = MaterialTheme.colorScheme.onBackground
                )
            ) { SkipButtonText() }
        }

        // Drawn outside the scrolling Column, so the sheet is not part of the scroll content.
        // Dismissing it, for example by swiping down or tapping outside, sets the flag false and
        // removes it on the next recomposition.
        if (showDialog) {
            ModalBottomSheet(
                onDismissRequest = { showDialog = false },
                shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
                containerColor = MaterialTheme.colorScheme.background
            ) {
                // Receives the state object rather than a Boolean, so the content can read the
                // flag and also set it.
                BottomSheetContent(showDialog = showDialogState)
            }
        }
    }

}


/**
 * isError is three-way: true gives the error colour, false gives the primary colour, and null
 * gives the neutral outline colour. The icon is always CheckCircle; only its tint changes. Its
 * null contentDescription means accessibility services skip the icon and announce just the text.
 */
@Composable
fun RequirementRow(text: String, isError: Boolean?) {

    val color = when {
        isError == true -> MaterialTheme.colorScheme.error
        isError == false -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.outline
    }

    Row(
        modifier = Modifier.padding(vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.CheckCircle, null, tint = color)
        Text(
            text,
            color = MaterialTheme.colorScheme.onTertiary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 16.sp
        )
    }
}


@Composable
fun FileItemPreview(imageUri: Uri, fileName: String, onDeleteClick: () -> Unit) {
    // The fixed 43 dp height with clip before background gives the rounded row shape. Padding is
    // applied last so it only insets the children.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(43.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Image Preview
        Image(
            painter = rememberAsyncImagePainter(model = imageUri),
            contentDescription = null,
            modifier = Modifier
                .size(24.dp)
                .clip(CircleShape), // Ensures full round
            contentScale = ContentScale.Crop
        )

        // Image Name
        Text(
            text = fileName,
            modifier = Modifier
                .padding(start = 8.dp)
                .weight(1f)
                .wrapContentWidth(Alignment.Start),
            style = TextStyle(
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp
            ),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        // Delete Button
        IconButton(
            onClick = onDeleteClick,
            modifier = Modifier
                .height(24.dp)
                .width(29.dp)
                .padding(4.dp)
        ) {
            // Shown inside a 29 by 24 dp button, and the 4 dp padding shrinks the icon's area
            // further. The row never removes anything itself; the click is passed straight to
            // onDeleteClick, and the caller must update its list.
            DeleteIcon()
        }
    }
}
