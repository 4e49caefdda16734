/*
 * Draws the body of a one-action notice as a single centred Column: a fixed-size illustration, a
 * bold title, a lighter description and a full-width button, stacked top to bottom. The text comes
 * from string resources and every colour from the current MaterialTheme scheme, so the look
 * follows whichever theme is active. It holds no state. Its only output is the onDismiss call made
 * when the button is tapped, and any surface that shows this content belongs to the caller.
 */
package com.selbevia.mashinakg.postad.uii

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selbevia.mashinakg.R

/**
 * Each tap calls onDismiss once. Nothing here hides the content, so it stays on screen until the
 * caller removes it.
 */
@Composable
fun ErrorPublishBottomSheet(
    onDismiss: () -> Unit
) {
    Column(
        modifier = Modifier.padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null contentDescription marks the image as decorative for accessibility, and
        // Color.Unspecified leaves the drawable's own colours untinted.
        Icon(
            painter = painterResource(id = R.drawable.ic_error_failure),
            contentDescription = null, tint = Color.Unspecified,
            modifier = Modifier
                .width(230.dp)
                .height(167.dp)
        )

        // The fixed gaps are 8, 8 and 24 dp. With the padding, image and button, the total height
        // is 20 + 167 + 8 + 8 + 24 + 56 + 16 = 299 dp, plus the height of the two text blocks.
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = stringResource(id = R.string.error_publish_bottom_sheet_title),
            style = TextStyle(
                fontSize = 20.sp,
                lineHeight = 28.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onPrimary,
            )
        )

        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = stringResource(id = R.string.error_publish_bottom_sheet_description),
            style = TextStyle(
                fontSize = 15.sp,
                lineHeight = 20.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onTertiary
            )
        )

        Spacer(modifier = Modifier.height(24.dp))
        val colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.inverseOnSurface
        )

        Button(
            onClick = { onDismiss() },
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            shape = RoundedCornerShape(16.dp),
            colors = colors
        ) {
            // The onPrimary colour set in this style takes precedence over the button's
            // inverseOnSurface content colour, so the label is drawn in onPrimary.
            Text(
                style = TextStyle(
                    fontSize = 15.sp,
                    lineHeight = 20.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onPrimary
                ),
                text = stringResource(id = R.string.error_publish_bottom_sheet_button_text)
            )
        }
    }
}
