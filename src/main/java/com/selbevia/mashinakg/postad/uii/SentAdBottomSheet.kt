package com.selbevia.mashinakg.postad.uii

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selbevia.mashinakg.R
import com.selbevia.mashinakg.utils.SheetContent

/**
 * Shown once the ad was sent for the credit check: what happens next, in three steps.
 */
@Composable
fun SentAdBottomSheet(onClick: () -> Unit) {
    SheetContent(
        image = R.drawable.ic_credit_sent,
        title = stringResource(R.string.post_ad_success_bottom_sheet_title),
        texts = listOf(
            stringResource(R.string.post_ad_success_bottom_sheet_description),
            stringResource(R.string.post_ad_success_bottom_sheet_step_1_description),
            stringResource(R.string.post_ad_success_bottom_sheet_step_2_description),
            stringResource(R.string.post_ad_success_bottom_sheet_step_3_description)
        ),
        onPrimary = onClick,
        primaryLabel = sentAdBottomSheetButtonText
    )
}
