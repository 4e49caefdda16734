package com.selbevia.mashinakg.postad.uii

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selbevia.mashinakg.R
import com.selbevia.mashinakg.utils.SheetContent

/**
 * Shown when an ad was published but cannot be sold on credit.
 */
@Composable
fun WarningCountryBottomSheet(onClick: () -> Unit) {
    SheetContent(
        image = R.drawable.ic_credit_warning,
        title = stringResource(R.string.publish_ad_without_credit_bottom_sheet_title),
        texts = listOf(
            stringResource(R.string.publish_ad_without_credit_bottom_sheet_description_1),
            stringResource(R.string.publish_ad_without_credit_bottom_sheet_description_2)
        ),
        onPrimary = onClick,
        primaryLabel = warningCountryBottomSheetButtonText
    )
}
