/*
 * Dialog content for leaving the approved-credit screen, drawn inside the app theme as a rounded
 * card. It keeps no state. The full-width primary button calls onReturnToMain and the text button
 * below calls onDismiss, so the caller decides what each choice does, including closing the
 * dialog.
 */
package com.selbevia.mashinakg.pages

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selbevia.mashinakg.R
import com.selbevia.mashinakg.utils.MashinaTheme

/**
 * Asks before leaving the approved-credit screen: back to the main page, or stay.
 */
@Composable
fun SelectBranchCancelView(onDismiss: () -> Unit, onReturnToMain: () -> Unit) {
    MashinaTheme {
        Card(
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(MaterialTheme.colorScheme.background)
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Fixed at 48dp tall and stretched to the card's padded width. The label is the
                // RowScope slot value, passed as content rather than as a trailing lambda.
                Button(
                    onClick = onReturnToMain,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
                    content = selectBranchCancelButtonText
                )
                // Uses onBackground for the label so it matches the text color paired with the
                // card's background.
                TextButton(onClick = onDismiss) {
                    Text(text = stringResource(R.string.cancel), color = MaterialTheme.colorScheme.onBackground)
                }
            }
        }
    }
}
