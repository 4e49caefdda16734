/*
 * Supplies the label for the limit-application bottom sheet's button as a composable lambda with a
 * RowScope receiver, so it can be passed directly as a Material 3 button's content slot.
 */
package com.selbevia.mashinakg.postad.uii

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selbevia.mashinakg.R

/**
 * The string is resolved by stringResource during composition, so it follows the current locale.
 * The 20dp horizontal padding adds 40dp to the label's total width.
 */
internal val limitApplicationBottomSheetButtonText: @Composable RowScope.() -> Unit = {
    Text(
        modifier = Modifier.padding(horizontal = 20.dp),
        text = stringResource(R.string.limit_application_bottom_sheet_button_text),
        style = TextStyle(
            fontWeight = FontWeight.Medium,
            fontSize = 17.sp,
            lineHeight = 24.sp,
        )
    )
}
