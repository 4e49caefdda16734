/*
 * Shows the failure-publish bottom sheet's button label from string resources, styled at 17sp
 * medium weight with 24sp line height and 20dp horizontal padding, and callable only inside a
 * RowScope.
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
fun RowScope.FailurePublishBottomSheetButtonText() {
    // The padding and text style are duplicated in the other two bottom sheet label files rather
    // than shared.
    Text(
        text = stringResource(R.string.failure_publish_bottom_sheet_button_text),
        modifier = Modifier.padding(horizontal = 20.dp),
        style = TextStyle(
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 24.sp
        )
    )
}
