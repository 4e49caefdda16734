/*
 * Builds the sheet for the age-after-credit case by handing SheetContent a fixed image, a title, a
 * one-item subtitle list and a button label, with the caller's onClick as the primary action. The
 * button label is built by the RowScope extension declared above the sheet.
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

/**
 * The RowScope receiver means this can only be called where a Row scope is in effect, as inside
 * the primaryLabel lambda below. It takes no input, so the label is the same on every call.
 */
@Composable
internal fun RowScope.ageAfterCreditErrorButtonContent() {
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
 * Shown when the applicant would be too old at the end of the credit term.
 */
@Composable
fun AgeAfterCreditErrorBottomSheet(onClick: () -> Unit) {
    // The title resource is the one AgeCreditErrorBottomSheet also uses; only the subtitle tells
    // the two sheets apart.
    SheetContent(
        image = R.drawable.ic_credit_rejected,
        title = stringResource(R.string.age_credit_error_title),
        texts = listOf(stringResource(R.string.age_after_credit_error_subtitle)),
        onPrimary = onClick,
        primaryLabel = { ageAfterCreditErrorButtonContent() }
    )
}
