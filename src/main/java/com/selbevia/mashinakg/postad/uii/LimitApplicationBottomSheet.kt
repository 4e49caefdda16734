package com.selbevia.mashinakg.postad.uii

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selbevia.mashinakg.R
import com.selbevia.mashinakg.utils.SheetContent

/**
 * Shown when the bank refuses a credit application because the limit of applications is reached.
 */
@Composable
fun LimitApplicationBottomSheet(onClick: () -> Unit) {
    SheetContent(
        image = R.drawable.ic_credit_warning,
        title = stringResource(R.string.limit_application_bottom_sheet_title),
        texts = listOf(stringResource(R.string.limit_application_bottom_sheet_description)),
        onPrimary = onClick,
        primaryLabel = limitApplicationBottomSheetButtonText
    )
}
