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
 * This string resource is also used by warningCountryBottomSheetButtonText, so editing its text
 * changes both labels. The 20dp padding and 17sp/24sp weight-500 style match the limit and sent-ad
 * labels.
 */
internal val publishAdBottomSheetButtonText: @Composable RowScope.() -> Unit = {
    Text(
        modifier = Modifier.padding(horizontal = 20.dp),
        text = stringResource(R.string.publish_ad_bottom_sheet_success_button_text),
        style = TextStyle(
            fontWeight = FontWeight.Medium,
            fontSize = 17.sp,
            lineHeight = 24.sp,
        ),
    )
}
