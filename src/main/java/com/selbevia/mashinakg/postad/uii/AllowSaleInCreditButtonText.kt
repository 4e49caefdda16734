/*
 * Shows a fixed Russian label as 13sp medium-weight text with 16sp line height and 12dp horizontal
 * padding; the RowScope receiver means it can only be called inside a row scope, such as a
 * Button's content lambda.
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
fun RowScope.AllowSaleInCreditButtonText() {
    // The label is a literal, not a string resource, so it does not change with the device locale.
    Text(
        modifier = Modifier.padding(horizontal = 12.dp),
        text = "Разрешить продажу в кредит",
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 16.sp
    )
}
