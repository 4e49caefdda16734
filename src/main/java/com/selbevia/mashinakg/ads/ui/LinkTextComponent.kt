/*
 * Builds a disclaimer paragraph from two resource strings with two link runs between them, a
 * personal-data phrase from resources and the model's ofertaText, and shows it as clickable text.
 * Each link run carries a string annotation under its own tag. A tap's character offset is checked
 * against both tags, and a matching run opens its PDF URI through Utilities.showPDF with the
 * current Activity.
 */
package com.selbevia.mashinakg.ads.ui

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

import com.selbevia.mashinakg.R
import com.selbevia.mashinakg.common.Utilities

@Composable
fun LinkTextComponent(
    modifier: Modifier = Modifier,
    model: CreditModel,
    privacyPolicyUri: String,
    oferAgreementUri: String
) {
    // The cast needs the composition's context to be an Activity and throws ClassCastException
    // otherwise.
    val activity = LocalContext.current as Activity
    // In dark theme the links use a fixed blue, and otherwise they use the theme's primary color.
    val linkTextColor = if(isSystemInDarkTheme()) Color(0xFF3B82F6) else MaterialTheme.colorScheme.primary
    val annotatedString = buildAnnotatedString {
        withStyle(
            SpanStyle(color = MaterialTheme.colorScheme.onTertiary)
        ) {
            append(stringResource(R.string.credit_preliminary_calculation_first))
        }

        // The push and pop pair bounds the annotation to just the appended link text, so a tap on
        // the plain text that follows it does not match this tag.
        pushStringAnnotation("PERSONAL_DATA", "link")
        withStyle(
            SpanStyle(color = linkTextColor)
        ) {
            append(stringResource(R.string.credit_preliminary_calculation_personal_data))
        }
        pop()

        withStyle(
            SpanStyle(color = MaterialTheme.colorScheme.onTertiary)
        ) {
            append(stringResource(R.string.credit_preliminary_calculation_second))
        }

        pushStringAnnotation("AUTO_FINANCING", "link")
        withStyle(
            style = SpanStyle(color = linkTextColor)
        ) {
            // The link text changes with the model, while the PDF it opens comes from the
            // oferAgreementUri parameter.
            append(model.ofertaText)
        }
        pop()
    }

    // Color.Unspecified in the base style lets each span's own color decide the color of its run,
    // and the remember keys rebuild the click handler when the text, activity or either URI
    // changes.
    ClickableText(
        text = annotatedString,
        modifier = modifier,
        style = TextStyle(
            color = Color.Unspecified,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 16.sp
        ),
        onClick = remember(annotatedString, activity, privacyPolicyUri, oferAgreementUri) {
            { offset ->
                annotatedString.getStringAnnotations(
                    "PERSONAL_DATA",
                    offset,
                    offset
                )
                    .firstOrNull()?.let {
                        // A range of offset to offset returns only the annotations that cover the
                        // tapped character, so a tap outside this run gives an empty list and does
                        // nothing.
                        Utilities.showPDF(activity, privacyPolicyUri)
                    }
                // Both lookups always run, but the two annotated runs do not overlap, so one tap
                // opens at most one PDF.
                annotatedString.getStringAnnotations(
                    "AUTO_FINANCING",
                    offset,
                    offset
                )
                    .firstOrNull()?.let {
                        Utilities.showPDF(activity, oferAgreementUri)
                    }
            }
        }
    )
}
