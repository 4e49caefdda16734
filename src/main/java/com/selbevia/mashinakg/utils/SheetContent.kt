package com.selbevia.mashinakg.utils

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Body of the message sheets that MashinaDialog shows: an optional picture, a title, the text
 * paragraphs and one or two buttons. Like ErrorPublishBottomSheet it has no sheet container and
 * does not hide itself; the buttons only call back.
 */
@Composable
fun SheetContent(
    @DrawableRes image: Int?,
    title: String,
    texts: List<String>,
    onPrimary: () -> Unit,
    primaryLabel: @Composable RowScope.() -> Unit,
    onSecondary: (() -> Unit)? = null,
    secondaryLabel: @Composable RowScope.() -> Unit = {},
) {
    Column(
        modifier = Modifier.padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (image != null) {
            Icon(
                painter = painterResource(id = image),
                contentDescription = null, tint = Color.Unspecified,
                modifier = Modifier
                    .width(230.dp)
                    .height(167.dp)
            )
            Spacer(modifier = Modifier.height(8.dp))
        }
        Text(
            text = title,
            style = TextStyle(
                fontSize = 20.sp,
                lineHeight = 28.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onPrimary,
            )
        )
        texts.forEach { text ->
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = text,
                style = TextStyle(
                    fontSize = 15.sp,
                    lineHeight = 20.sp,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onTertiary
                )
            )
        }

        Spacer(modifier = Modifier.height(24.dp))
        Button(
            onClick = onPrimary,
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.inverseOnSurface
            ),
            content = primaryLabel
        )
        if (onSecondary != null) {
            Spacer(modifier = Modifier.height(8.dp))
            Button(
                onClick = onSecondary,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.tertiary,
                    contentColor = MaterialTheme.colorScheme.onBackground
                ),
                content = secondaryLabel
            )
        }
    }
}

/**
 * Button label in the style of the sheets' own labels (17sp/24sp, weight 500, 20dp padding).
 */
@Composable
fun RowScope.SheetButtonText(text: String) {
    Text(
        modifier = Modifier.padding(horizontal = 20.dp),
        text = text,
        style = TextStyle(
            fontWeight = FontWeight.Medium,
            fontSize = 17.sp,
            lineHeight = 24.sp,
        )
    )
}
