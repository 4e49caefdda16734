/*
 * Fills the shared sheet layout with a check icon, a title and no body text; the primary button
 * runs onClick.
 */
package com.selbevia.mashinakg.postad.uii

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selbevia.mashinakg.R
import com.selbevia.mashinakg.utils.SheetContent

/**
 * Shown after an ad was edited.
 */
@Composable
fun EditAdBottomSheet(onClick: () -> Unit) {
    SheetContent(
        image = R.drawable.ic_checked,
        title = stringResource(R.string.edit_ad_bottom_sheet_title),
        texts = emptyList(),
        onPrimary = onClick,
        primaryLabel = { EditAdBottomSheetButtonText() }
    )
}
