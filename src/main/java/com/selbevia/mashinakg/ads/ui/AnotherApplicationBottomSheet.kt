/*
 * Fills the shared SheetContent with the existing-application image, a title and one description
 * paragraph.
 */
package com.selbevia.mashinakg.ads.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selbevia.mashinakg.R
import com.selbevia.mashinakg.utils.SheetContent
import com.selbevia.mashinakg.utils.SheetButtonText

/**
 * Shown when an application already exists: the primary button replaces it with the new one.
 */
@Composable
fun AnotherApplicationBottomSheet(onRepealClick: () -> Unit, onContinueClick: () -> Unit) {
    // onRepealClick drives the primary button and onContinueClick the secondary one. Both labels
    // go through SheetButtonText, and texts is a list holding the single description.
    SheetContent(
        image = R.drawable.ic_credit_application_exists,
        title = stringResource(R.string.another_application_bottom_sheet_title),
        texts = listOf(stringResource(R.string.another_application_bottom_sheet_description)),
        onPrimary = onRepealClick,
        primaryLabel = { SheetButtonText(stringResource(R.string.another_application_bottom_sheet_primary_button_text)) },
        onSecondary = onContinueClick,
        secondaryLabel = { SheetButtonText(stringResource(R.string.another_application_bottom_sheet_secondary_button_text)) }
    )
}
