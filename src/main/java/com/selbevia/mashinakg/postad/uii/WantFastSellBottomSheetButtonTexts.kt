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
 * This label uses 13sp over a 16sp line height, smaller than the 17sp/24sp of the other sheets. It
 * shares this style with wantFastSellBottomSheetSecondaryButtonText, so change both together to keep
 * the two buttons matched.
 */
internal val wantFastSellBottomSheetPrimaryButtonText: @Composable RowScope.() -> Unit = {
    Text(
        modifier = Modifier.padding(horizontal = 20.dp),
        text = stringResource(R.string.want_fast_sell_bottom_sheet_primary_button_text),
        style = TextStyle(
            fontWeight = FontWeight.Medium,
            fontSize = 13.sp,
            lineHeight = 16.sp,
        )
    )
}

/**
 * This secondary label matches the primary one in everything but its string resource.
 */
internal val wantFastSellBottomSheetSecondaryButtonText: @Composable RowScope.() -> Unit = {
    Text(
        modifier = Modifier.padding(horizontal = 20.dp),
        text = stringResource(R.string.want_fast_sell_bottom_sheet_secondary_button_text),
        style = TextStyle(
            fontWeight = FontWeight.Medium,
            fontSize = 13.sp,
            lineHeight = 16.sp,
        )
    )
}
