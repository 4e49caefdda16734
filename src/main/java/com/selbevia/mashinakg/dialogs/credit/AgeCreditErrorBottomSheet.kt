/*
 * Builds the sheet for an age-based credit refusal by giving SheetContent a fixed image, title,
 * one subtitle and a button label. The caller's onClick becomes the primary action, so closing or
 * moving on is left to the caller.
 */
package com.selbevia.mashinakg.dialogs.credit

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
import com.selbevia.mashinakg.utils.SheetContent

@Composable
internal fun RowScope.ageCreditErrorButtonContent() {
    // With a 24.sp line height over a 17.sp font, each line gets 7.sp of space beyond the glyph
    // size; the 20.dp padding is applied on the left and right only.
    Text(
        modifier = Modifier.padding(horizontal = 20.dp),
        text = stringResource(R.string.age_credit_error_button_text),
        style = TextStyle(
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 24.sp
        )
    )
}

/**
 * Shown when the bank refuses a credit because of the applicant's age.
 */
@Composable
fun AgeCreditErrorBottomSheet(onClick: () -> Unit) {
    // AgeMurabahaErrorBottomSheet reuses this same subtitle, so editing the string changes both
    // sheets.
    SheetContent(
        image = R.drawable.ic_credit_rejected,
        title = stringResource(R.string.age_credit_error_title),
        texts = listOf(stringResource(R.string.age_credit_error_subtitle)),
        onPrimary = onClick,
        primaryLabel = { ageCreditErrorButtonContent() }
    )
}
