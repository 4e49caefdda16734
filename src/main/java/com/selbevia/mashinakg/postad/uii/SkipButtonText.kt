/*
 * Shows a fixed Russian label as 13sp medium text with 16sp line height and 12dp horizontal
 * padding, callable only inside a RowScope such as a Button's content lambda.
 */
package com.selbevia.mashinakg.postad.uii

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.SkipButtonText() {
    // The styling matches AllowSaleInCreditButtonText, and the text is a literal, not a resource.
    Text(
        modifier = Modifier.padding(horizontal = 12.dp),
        text = "Пропустить",
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 16.sp
    )
}
