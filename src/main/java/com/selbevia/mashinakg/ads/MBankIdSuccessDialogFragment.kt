/*
 * Shows a bottom sheet confirming a sent credit application. The fragment creates a ComposeView,
 * wraps MBankIdSuccessView in MashinaTheme and hands it dismiss as the button action, so the view
 * holds no state and knows nothing of the fragment. The view stacks an illustration, a title, a
 * subtitle, one numbered block per title/description pair and a full-width button inside a 24 dp
 * padded column.
 */
package com.selbevia.mashinakg.ads

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selbevia.mashinakg.R
import com.selbevia.mashinakg.utils.MashinaTheme
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Shown once the credit application was created: what happens next, in four steps. Its button
 * closes it and leaves the user on the screen below.
 */
class MBankIdSuccessDialogFragment : BottomSheetDialogFragment() {

    /**
     * No layout is inflated; the returned ComposeView is the sheet's whole content.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent {
                // The view reads its colours from MaterialTheme.colorScheme, so it is placed
                // inside MashinaTheme here.
                MashinaTheme {
                    MBankIdSuccessView(onButtonClick = { dismiss() })
                }
            }
        }

    companion object {
        /**
         * Takes no arguments; all of the sheet's text comes from string resources.
         */
        fun newInstance() = MBankIdSuccessDialogFragment()
    }
}

@Composable
fun MBankIdSuccessView(onButtonClick: () -> Unit) {
    // Each pair is a title and a description string id; the list order sets the numbering, so a
    // fifth pair would appear as step 5.
    val steps = listOf(
        R.string.mbank_id_step1_title to R.string.mbank_id_step1_desc,
        R.string.mbank_id_step2_title to R.string.mbank_id_step2_desc,
        R.string.mbank_id_step3_title to R.string.mbank_id_step3_desc,
        R.string.mbank_id_step4_title to R.string.mbank_id_step4_desc
    )
    // Only the top corners are rounded, as the sheet rises from the bottom edge.
    Surface(
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        color = MaterialTheme.colorScheme.background
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Tint Unspecified draws the illustration in its own colours, and the null content
            // description keeps it out of accessibility services.
            Icon(
                painter = painterResource(id = R.drawable.ic_credit_sent),
                contentDescription = null, tint = Color.Unspecified,
                modifier = Modifier
                    .width(230.dp)
                    .height(167.dp)
            )
            Text(
                text = stringResource(R.string.mbank_id_success_title),
                color = MaterialTheme.colorScheme.onPrimary,
                fontWeight = FontWeight.Bold,
                fontSize = 20.sp,
                textAlign = TextAlign.Center,
                lineHeight = 28.sp,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.mbank_id_success_subtitle),
                color = MaterialTheme.colorScheme.onTertiary,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp,
            )
            // Numbered steps, each a bold title over its description.
            steps.forEachIndexed { index, (title, description) ->
                Column(modifier = Modifier.fillMaxWidth().padding(top = 16.dp)) {
                    // index starts at 0, so the first pair is shown as "1. " followed by its
                    // title.
                    Text(
                        text = "${index + 1}. ${stringResource(title)}",
                        color = MaterialTheme.colorScheme.onPrimary,
                        fontWeight = FontWeight.Bold,
                        fontSize = 15.sp,
                        lineHeight = 20.sp,
                    )
                    Text(
                        text = stringResource(description),
                        color = MaterialTheme.colorScheme.onTertiary,
                        fontSize = 13.sp,
                        lineHeight = 16.sp,
                    )
                }
            }
            Spacer(modifier = Modifier.height(24.dp))
            // Theme colours: a primary fill with inverseOnSurface content.
            Button(
                onClick = onButtonClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.inverseOnSurface
                ),
            ) {
                // The click only runs onButtonClick, which in the fragment closes the sheet.
                Text(text = stringResource(R.string.mbank_id_success_to_ad), fontSize = 16.sp)
            }
        }
    }
}
