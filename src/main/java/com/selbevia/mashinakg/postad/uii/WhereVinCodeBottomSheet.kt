package com.selbevia.mashinakg.postad.uii

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selbevia.mashinakg.R
import com.selbevia.mashinakg.utils.SheetContent
import com.selbevia.mashinakg.utils.SheetButtonText

/**
 * Tells where the VIN code of a car is found.
 */
@Composable
fun WhereVinCodeBottomSheet(onClick: () -> Unit) {
    SheetContent(
        image = null,
        title = stringResource(R.string.where_vin_code_bottom_sheet_title),
        texts = listOf(stringResource(R.string.where_vin_code_bottom_sheet_description)),
        onPrimary = onClick,
        primaryLabel = { SheetButtonText(stringResource(R.string.where_vin_code_bottom_sheet_success_button_text)) }
    )
}
