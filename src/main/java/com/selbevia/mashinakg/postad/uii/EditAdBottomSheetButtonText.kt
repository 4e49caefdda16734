/*
 * Shows the edit-ad bottom sheet's success label as 17sp medium text with 24sp line height and
 * 20dp horizontal padding; the RowScope receiver limits callers to a row scope such as a Button's
 * content lambda.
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

@Composable
fun RowScope.EditAdBottomSheetButtonText() {
    // The text comes from stringResource, so it follows the current locale, unlike the hard-coded
    // labels in this package.
    Text(
        text = stringResource(R.string.edit_ad_bottom_sheet_success_button_text),
        modifier = Modifier.padding(horizontal = 20.dp),
        style = TextStyle(
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 24.sp
        )
    )
}
