/*
 * Builds the generic credit error sheet by handing SheetContent a fixed image, title, one subtitle
 * and a button label, with the caller's onClick as the primary action. Unlike the age sheets, it
 * uses its own image and button text.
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
 * Uses the same padding and text style as the age sheets' buttons, but takes its label from
 * credit_error_button_text.
 */
@Composable
internal fun RowScope.creditErrorButtonContent() {
    Text(
        modifier = Modifier.padding(horizontal = 20.dp),
        text = stringResource(R.string.credit_error_button_text),
        style = TextStyle(
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 24.sp
        )
    )
}

/**
 * Shown when a credit application fails for a reason the app has no own sheet for.
 */
@Composable
fun CreditErrorBottomSheet(onClick: () -> Unit) {
    // ic_credit_error sets this sheet apart from the four age sheets, which all use
    // ic_credit_rejected.
    SheetContent(
        image = R.drawable.ic_credit_error,
        title = stringResource(R.string.credit_error_title),
        texts = listOf(stringResource(R.string.credit_error_subtitle)),
        onPrimary = onClick,
        primaryLabel = { creditErrorButtonContent() }
    )
}
