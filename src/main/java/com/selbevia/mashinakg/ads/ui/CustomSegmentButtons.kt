/*
 * Draws a full-width, rounded, bordered row of equal-width segments, one for each CreditModel in
 * the list, and keeps track of which one is selected. The selection lives in local remembered
 * state that starts as firstActiveCreditModel. A tap first writes the tapped model into that
 * state, which recolors the segments on recomposition, and then hands the model to
 * onCreditModelChange. The preview shows the row with CreditModel.getCreditModels() and the first
 * entry selected.
 */
package com.selbevia.mashinakg.ads.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CustomSegmentButtons(
    listCreditsModel: List<CreditModel>,
    firstActiveCreditModel: CreditModel,
    onCreditModelChange: (CreditModel) -> Unit
) {
    // remember has no keys, so the starting value is read only on first composition, and after
    // that the selection is driven only by taps inside this row.
    val activeCreditModel = remember { mutableStateOf(firstActiveCreditModel) }
    // clip comes before border and background so the background is cut to the 10dp corners, and
    // padding comes last so the segments sit 2dp inside the border, which leaves 40 - 2 × 2 =
    // 36dp, the segment height.
    SingleChoiceSegmentedButtonRow(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .clip(RoundedCornerShape(10.dp))
            .border(
                width = 1.dp,
                color = MaterialTheme.colorScheme.primary,
                shape = RoundedCornerShape(10.dp)
            )
            .background(color = MaterialTheme.colorScheme.background)
            .padding(2.dp),
        space = 0.dp
    ) {
        // This radius is one less than the outer 10dp, for segments that sit inset inside the
        // rounded border.
        val buttonShape = RoundedCornerShape(9.dp)
        // With weight(1f), each segment gets an equal share of the width, so three models get a
        // third each, and an empty list leaves just the empty bordered row; the highlighted
        // segment is picked with ==, so every model equal to the stored one is highlighted.
        listCreditsModel.forEach { creditModel ->
            Surface(
                onClick = {
                    activeCreditModel.value = creditModel
                    onCreditModelChange(creditModel)
                },
                modifier = Modifier
                    .weight(1f)
                    .height(36.dp),
                shape = buttonShape,
                color = if (creditModel == activeCreditModel.value) MaterialTheme.colorScheme.primary else Color.Transparent,
                border = SegmentedButtonDefaults.borderStroke(Color.Transparent, 0.dp),
            ) {
                // The text color and weight switch on the same selected test as the surface color,
                // and maxLines = 1 keeps a long name from growing past the 36dp segment.
                Text(
                    text = creditModel.name,
                    modifier = Modifier
                        .wrapContentSize(),
                    color = if (creditModel == activeCreditModel.value) MaterialTheme.colorScheme.inverseOnSurface else MaterialTheme.colorScheme.onSurface,
                    fontSize = 13.sp,
                    fontWeight = if (creditModel == activeCreditModel.value) FontWeight.Medium else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
@Preview(name = "Custom Segments", showBackground = true)
fun CustomSegmentButtons_Preview() {
    // first() throws on an empty list, so the preview needs getCreditModels() to return at least
    // one model.
    val listOfCredits = CreditModel.getCreditModels()
    CustomSegmentButtons(
        listCreditsModel = listOfCredits,
        firstActiveCreditModel = listOfCredits.first()
    ) {
        // empty
    }
}
