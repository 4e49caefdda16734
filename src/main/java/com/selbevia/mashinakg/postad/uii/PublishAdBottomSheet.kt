/*
 * Fills the shared sheet layout with the ad-post image, a title and five body texts read through
 * stringResource, so they follow the current locale; the primary button uses the shared
 * publishAdBottomSheetButtonText label and runs onClick.
 */
package com.selbevia.mashinakg.postad.uii

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selbevia.mashinakg.R
import com.selbevia.mashinakg.utils.SheetContent

/**
 * Shown after an ad was published: what selling on credit gives, in three steps.
 */
@Composable
fun PublishAdBottomSheet(onClick: () -> Unit) {
    // Texts appear in this order: description, slogan, then steps 1 to 3.
    SheetContent(
        image = R.drawable.ic_ad_post,
        title = stringResource(R.string.publish_ad_bottom_sheet_title),
        texts = listOf(
            stringResource(R.string.publish_ad_bottom_sheet_description),
            stringResource(R.string.publish_ad_bottom_sheet_slogan),
            stringResource(R.string.publish_ad_bottom_sheet_step_1_description),
            stringResource(R.string.publish_ad_bottom_sheet_step_2_description),
            stringResource(R.string.publish_ad_bottom_sheet_step_3_description)
        ),
        onPrimary = onClick,
        primaryLabel = publishAdBottomSheetButtonText
    )
}
