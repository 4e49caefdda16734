package com.selbevia.mashinakg.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.selbevia.mashinakg.R

/**
 * This matches selectBranchCancelButtonText exactly, so a style change to one button belongs in both.
 */
internal val selectBranchSuccessButtonText: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(id = R.string.return_to_main),
        color = Color.White,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold
    )
}
