/*
 * Compose UI for an approved car credit. It shows a top bar with a back arrow and a centred title,
 * then a scrolling column with the branch address, hints, a card for the car and two buttons.
 * Everything shown comes from the parameters, and the screen keeps no state of its own. The back
 * arrow and the first button both call onBack, while the second button opens AdDetailActivity for
 * the car. The title, icon and labels come from the shared approve-credit slot values, and
 * SectionTitle gives both headings the same spacing.
 */
package com.selbevia.mashinakg.pages

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import com.selbevia.mashinakg.R
import com.selbevia.mashinakg.ads.AdDetailActivity
import com.selbevia.mashinakg.utils.MashinaTheme

/**
 * Passes content straight to MashinaTheme and adds nothing else.
 */
@Composable
fun SelectBranchTheme(content: @Composable () -> Unit) {
    MashinaTheme(content = content)
}

/**
 * The approved-credit screen: where to go (the branch named in the approved application) and
 * with which car. One button closes the screen, the other opens the car's ad.
 */
@Composable
fun SelectBranchScreen(address: String, details: CarDetails, onBack: () -> Unit) {
    // Read during composition because the onClick below runs outside composition, where a
    // CompositionLocal cannot be read.
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        // A fixed 56dp bar outside the scrolling column, so it stays in place while the content
        // scrolls.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .background(MaterialTheme.colorScheme.surface),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack, content = approveCreditBackIcon)
            // weight(1f) gives the title all the width left between the 48dp button and the
            // spacer. The title's own fillMaxWidth then centres its text within that box.
            Box(modifier = Modifier.weight(1f)) { approveCreditAppBarTitle() }
            // Balances the back button so that the title stays centred.
            Spacer(modifier = Modifier.width(48.dp))
        }
        // Only this inner column scrolls; 16dp of padding sits inside the scrolled area.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            Text(
                text = stringResource(R.string.approve_credit_description),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 15.sp,
                lineHeight = 20.sp
            )
            SectionTitle(stringResource(R.string.approve_credit_filial_title))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(
                        text = stringResource(R.string.branch_label),
                        color = MaterialTheme.colorScheme.onTertiary,
                        fontSize = 13.sp,
                        lineHeight = 16.sp
                    )
                    // address is shown as given; an empty string leaves just the label above it.
                    Text(
                        text = address,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 20.sp
                    )
                }
            }
            // Only the prefix is bold. It is joined to the regular text by one space, so prefix
            // "A" and text "B" read "A B".
            Text(
                text = buildAnnotatedString {
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                        append(stringResource(R.string.approve_credit_hint_prefix))
                    }
                    append(" ")
                    append(stringResource(R.string.approve_credit_hint_text))
                },
                modifier = Modifier.padding(top = 12.dp),
                color = MaterialTheme.colorScheme.onTertiary,
                fontSize = 13.sp,
                lineHeight = 16.sp
            )
            Text(
                text = stringResource(R.string.waiting_at_branch_description),
                modifier = Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.onTertiary,
                fontSize = 13.sp,
                lineHeight = 16.sp
            )
            SectionTitle(stringResource(R.string.approve_credit_ad_title))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface)
            ) {
                Row(
                    modifier = Modifier.padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Coil loads details.image asynchronously and keeps the painter across
                    // recompositions. Crop fills the 96 by 72dp box and trims what overflows, and
                    // clip rounds the corners. A null contentDescription leaves the image
                    // unannounced.
                    Image(
                        painter = rememberAsyncImagePainter(model = details.image),
                        contentDescription = null,
                        modifier = Modifier
                            .size(width = 96.dp, height = 72.dp)
                            .clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Crop
                    )
                    Column {
                        Text(
                            text = details.name,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 20.sp
                        )
                        Text(
                            text = details.price,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 15.sp,
                            lineHeight = 20.sp
                        )
                        // Drops blank specs before joining. For example, body "Sedan", engine "",
                        // gear box "Auto", transmission " " and mileage "50 000 km" give "Sedan,
                        // Auto, 50 000 km", with no doubled commas.
                        Text(
                            text = listOf(details.body, details.engine, details.gearBox, details.transmission, details.mileage)
                                .filter { it.isNotBlank() }
                                .joinToString(", "),
                            color = MaterialTheme.colorScheme.onTertiary,
                            fontSize = 13.sp,
                            lineHeight = 16.sp
                        )
                        // Unlike the specs line, this line always appears, label included, even
                        // when steeringWheel is blank.
                        Text(
                            text = "${stringResource(R.string.approve_credit_ad_wheel)}: ${details.steeringWheel}",
                            color = MaterialTheme.colorScheme.onTertiary,
                            fontSize = 13.sp,
                            lineHeight = 16.sp
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(24.dp))
            // Runs the same onBack as the back arrow in the top bar.
            Button(
                onClick = onBack,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.inverseOnSurface
                ),
                content = approveCreditButtonText
            )
            // The next button starts AdDetailActivity with the slug as "ad_slug" and does not call
            // onBack, so this screen stays below the ad page.
            Spacer(modifier = Modifier.height(8.dp))
            // The ad page loads the ad by its slug.
            Button(
                onClick = {
                    context.startActivity(
                        Intent(context, AdDetailActivity::class.java).putExtra("ad_slug", details.slug)
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.tertiary,
                    contentColor = MaterialTheme.colorScheme.onBackground
                ),
                content = approveCreditAdButtonText
            )
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    // The 20dp top padding separates the sections, and the 8dp bottom padding spaces the card that
    // follows.
    Text(
        text = text,
        modifier = Modifier.padding(top = 20.dp, bottom = 8.dp),
        color = MaterialTheme.colorScheme.onBackground,
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 24.sp
    )
}
