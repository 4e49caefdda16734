/*
 * Builds the sheet for an age-based murabaha refusal by passing a fixed image, title, single
 * subtitle and button label to SheetContent. The primary action is the caller's onClick, and the
 * label lambda runs the RowScope extension declared above it.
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
 * Shares its label string and style with the other age sheets, so a change to that string shows up
 * in all of them.
 */
@Composable
internal fun RowScope.ageMurabahaErrorButtonContent() {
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
 * Shown when the bank refuses a murabaha because of the applicant's age.
 */
@Composable
fun AgeMurabahaErrorBottomSheet(onClick: () -> Unit) {
    // The title is murabaha-specific, but the subtitle is age_credit_error_subtitle, the same one
    // AgeCreditErrorBottomSheet shows.
    SheetContent(
        image = R.drawable.ic_credit_rejected,
        title = stringResource(R.string.age_murabaha_error_title),
        texts = listOf(stringResource(R.string.age_credit_error_subtitle)),
        onPrimary = onClick,
        primaryLabel = { ageMurabahaErrorButtonContent() }
    )
}
