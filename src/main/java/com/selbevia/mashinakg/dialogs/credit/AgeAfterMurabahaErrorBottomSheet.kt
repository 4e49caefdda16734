/*
 * Builds the sheet for the age-after-murabaha case. It passes a fixed image, title, single
 * subtitle and button label to SheetContent, and wires the caller's onClick in as the primary
 * action. Nothing here holds state, so each recomposition reads the same resources again.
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
 * Same text and style as the credit sheets' button content, kept as a separate function so this
 * sheet has its own label builder.
 */
@Composable
internal fun RowScope.ageAfterMurabahaErrorButtonContent() {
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
 * Shown when the applicant would be too old at the end of the murabaha term.
 */
@Composable
fun AgeAfterMurabahaErrorBottomSheet(onClick: () -> Unit) {
    // The title matches AgeMurabahaErrorBottomSheet, and the subtitle comes from
    // age_after_murabah_error_subtitle.
    SheetContent(
        image = R.drawable.ic_credit_rejected,
        title = stringResource(R.string.age_murabaha_error_title),
        texts = listOf(stringResource(R.string.age_after_murabah_error_subtitle)),
        onPrimary = onClick,
        primaryLabel = { ageAfterMurabahaErrorButtonContent() }
    )
}
