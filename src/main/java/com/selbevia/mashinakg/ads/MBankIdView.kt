/*
 * A composable that draws the sheet content: logo, title, a description chosen by credit type,
 * terms text and a full-width action button. It holds no state, and its only output is the
 * onButtonClick callback. Most colours come from the MaterialTheme the caller provides;
 * MBankIdDialogFragment picks a light or dark scheme. The button is the exception, with fixed
 * colours that look the same in both themes. The default empty callback makes the button do
 * nothing when no handler is passed.
 */
package com.selbevia.mashinakg.ads

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selbevia.mashinakg.R
import com.selbevia.mashinakg.ads.presentation.model.CreditType

@Composable
fun MBankIdView(
    creditType: CreditType,
    onButtonClick: () -> Unit = {},
) {
    // The 16 dp top corners match the radius the dialog fragment gives the sheet drawable.
    Surface(
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
    ) {
        // The background uses the theme's surface colour, so it changes with the light or dark
        // scheme. The 24 dp padding applies on every side.
        Column(
            modifier = Modifier
                .background(MaterialTheme.colorScheme.surface)
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Only the width is fixed, so the height comes from the drawable's proportions. The
            // null contentDescription makes accessibility services skip the logo.
            Image(
                modifier = Modifier
                    .width(118.dp)
                    .padding(bottom = 12.dp),
                painter = painterResource(id = R.drawable.ic_mbank_logo),
                contentDescription = null
            )

            // The same string resource serves as this title and as the button label below.
            Text(
                text = stringResource(R.string.link_mbank_id),
                fontWeight = FontWeight.Bold,
                fontSize = 20.sp,
                textAlign = TextAlign.Center,
                lineHeight = 28.sp,
            )

            Spacer(modifier = Modifier.height(12.dp))

            // The when has no else branch, so it must cover every CreditType constant; a new
            // constant stops compilation until a description is added here.
            val description = when (creditType) {
                CreditType.MURABAH -> stringResource(R.string.link_mbank_id_description_murabah)
                CreditType.CREDIT -> stringResource(R.string.link_mbank_id_description_credit)
            }

            Text(
                text = description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp,
            )

            Spacer(modifier = Modifier.height(12.dp))

            Text(
                text = stringResource(R.string.mbank_id_terms),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp,
            )

            Spacer(modifier = Modifier.height(24.dp))

            // The container and content colours are fixed values, not scheme colours, so the
            // button looks the same in light and dark themes.
            val buttonColors = ButtonDefaults.buttonColors(
                containerColor = if (isSystemInDarkTheme()) Color(0xFF008AC9) else Color(0xFF008AC9),
                contentColor = Color.White,
            )
            // The callback is passed straight to onClick, so each tap runs it once. The button
            // fills the width at 56 dp high.
            Button(
                onClick = onButtonClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                shape = RoundedCornerShape(16.dp),
                colors = buttonColors,
            ) {
                Text(
                    text = stringResource(R.string.link_mbank_id),
                    fontSize = 16.sp,
                )
            }
        }
    }
}
