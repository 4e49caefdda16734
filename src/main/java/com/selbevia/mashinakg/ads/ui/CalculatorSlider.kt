/*
 * Draws a Compose slider that maps an integer range onto a horizontal track, with a draggable icon
 * thumb, edge labels and a value label that follows the thumb. The measured sizes of the whole
 * component and of the thumb feed a derived pixel offset for the thumb. That one offset places the
 * thumb, fills the active part of the track, decides when the edge labels hide and positions the
 * value label. Dragging turns the pointer x back into a value and reports it through the callback;
 * the thumb only moves when the caller passes the new value back in. Both sizes are zero until the
 * first layout pass, so the thumb starts at 0 on the first frame.
 */
package com.selbevia.mashinakg.ads.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

@Composable
fun CalculatorSlider(
    value: Int,
    onValueChange: (Int) -> Unit,
    valueRange: IntRange,
    modifier: Modifier = Modifier,
    // --- Параметры внешнего вида ---
    activeColor: Color = Color(0xFF008AC9),
    inactiveColor: Color = Color(0xFFE0E0E0),
    strokeWidth: Dp = 4.dp,
    thumbIcon: ImageVector,
    thumbTint: Color = activeColor,
    startLabel: String = valueRange.first.toString(),
    endLabel: String = valueRange.last.toString(),
    valueLabel: (Int) -> String = { it.toString() }
) {
    // Written by onSizeChanged on the outer Box; reset to zero whenever valueRange changes, since
    // remember is keyed on it.
    var componentSize by remember(valueRange) { mutableStateOf(IntSize.Zero) }
    // Written by onSizeChanged on the thumb's Box, so it holds the icon's pixel size after layout.
    var thumbSize by remember(valueRange) { mutableStateOf(IntSize.Zero) }
    val localDensity = LocalDensity.current
    // The drag handler below lives as long as the range; it calls the latest callback.
    val currentOnValueChange by rememberUpdatedState(onValueChange)

    // Left edge of the thumb in pixels, linear in value across the usable width (component minus
    // thumb). Example: range 0..100, value 25, component 400px, thumb 100px gives 0.25 * 300 =
    // 75px.
    val thumbOffset by remember(value, valueRange, componentSize, thumbSize) {
        derivedStateOf {
            // Until both sizes are measured, the thumb is placed at the start.
            if (componentSize.width == 0 || thumbSize.width == 0) return@derivedStateOf 0f
            val proportion = (value - valueRange.first).toFloat() / (valueRange.last - valueRange.first).toFloat()
            proportion * (componentSize.width - thumbSize.width).toFloat()
        }
    }


    // True while the thumb's left edge is less than 75dp from the start; the start label is then
    // not drawn.
    val isStartLabelMinOffset by  remember(thumbOffset, thumbSize) {
        derivedStateOf {
            thumbOffset < with(localDensity){
                75.dp.toPx()
            }
        }
    }
    // True while the thumb is within 90dp of its rightmost position. Example at density 1:
    // component 400px, thumb 100px gives a limit of 300 - 90 = 210px, so an offset of 250 hides
    // the end label.
    val isEndLabelMinOffset by  remember(thumbOffset, componentSize, thumbSize) {
        derivedStateOf {
            thumbOffset > (componentSize.width - thumbSize.width) - with(localDensity){
                90.dp.toPx()
            }
        }
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .onSizeChanged { componentSize = it }


    ){
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A 36dp-high strip across the full width takes the drags. pointerInput restarts only
            // when valueRange changes; the sizes are state reads inside the handler, so each event
            // sees their current values.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(36.dp)
                    .pointerInput(valueRange) {
                        detectDragGestures { change, _ ->
                            change.consume()
                            // The pointer x is taken relative to this strip, which spans the same
                            // width that componentSize measures.
                            val dragX = change.position.x
                            // Subtracting half the thumb width keeps the thumb centred under the
                            // finger rather than starting its left edge there.
                            val newThumbX = (dragX - thumbSize.width / 2f)
                            val usableTrackWidth = componentSize.width - thumbSize.width
                            // Ignores drags until the sizes are measured, and whenever the thumb
                            // is at least as wide as the component.
                            if (usableTrackWidth <= 0) return@detectDragGestures

                            // Example: component 400px, thumb 100px, dragX 200 gives newThumbX 150
                            // and 150 / 300 = 0.5, which maps to 50 in range 0..100. Positions
                            // past either end clamp to 0 or 1.
                            val percentage = (newThumbX / usableTrackWidth).coerceIn(0f, 1f)
                            val newValue = valueRange.first + (percentage * (valueRange.last - valueRange.first)).roundToInt()
                            // The callback receives a value that is rounded and kept inside the
                            // range.
                            currentOnValueChange(newValue.coerceIn(valueRange.first, valueRange.last))
                        }
                    }
            ) {
                // Half the thumb width of horizontal padding on each side (pixels divided by
                // density to get dp) makes the track run between the thumb's centre at its minimum
                // and at its maximum.
                Canvas(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.Center)
                        .padding(
                            horizontal = (thumbSize.width / 2 / localDensity.density).dp
                        )
                ) {
                    val centerY = size.height / 2f
                    val trackWidth = size.width

                    // The full-length grey track is drawn first, so the active segment is painted
                    // over it.
                    drawLine(
                        color = inactiveColor,
                        start = Offset(0f, centerY),
                        end = Offset(trackWidth, centerY),
                        strokeWidth = strokeWidth.toPx()
                    )

                    // Scales the thumb's fraction of the usable width to the canvas width.
                    // Example: offset 75 of 300 usable pixels on a 300px canvas gives 75px of
                    // active track.
                    val activeTrackWidth = if (componentSize.width > 0 && thumbSize.width > 0) {
                        (thumbOffset / (componentSize.width - thumbSize.width) * trackWidth)
                    } else 0f

                    drawLine(
                        color = activeColor,
                        start = Offset(0f, centerY),
                        end = Offset(activeTrackWidth, centerY),
                        strokeWidth = strokeWidth.toPx()
                    )

                }

                // The thumb is shifted by thumbOffset from the left, and measuring it here
                // supplies thumbSize for every calculation above.
                Box(
                    modifier = Modifier
                        .padding(
                            vertical = 0.dp,
                            horizontal = 0.dp
                        )
                        .offset(
                            x = with(localDensity){thumbOffset.toDp()},
                            y = 0.dp
                        )
                        .onSizeChanged { thumbSize = it }
                ){
                    Image(
                        imageVector = thumbIcon,
                        contentDescription = null,
                        modifier = Modifier.size(36.dp),
                        colorFilter = ColorFilter.tint(thumbTint)
                    )
                }
            }

            // A 24dp row under the track holds the start, end and value labels.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(24.dp)
            ){
                // Hidden near the start so it does not share space with the value label at that
                // end.
                if (!isStartLabelMinOffset){
                    Text(
                        modifier = Modifier
                            .padding(
                                start = 16.dp,
                                bottom = 4.dp,
                                top = 0.dp,
                                end = 0.dp
                            )
                            .align(Alignment.CenterStart),
                        text = startLabel,
                        style = TextStyle(
                            fontSize = 12.sp,
                            lineHeight = 16.sp,
                            fontWeight = FontWeight.Normal,
                            color = Color(0xFF8E97A4),
                        ),
                    )
                }
                if (!isEndLabelMinOffset){
                    Text(
                        modifier = Modifier
                            .padding(
                                start = 0.dp,
                                bottom = 4.dp,
                                top = 0.dp,
                                end = 16.dp
                            )
                            .align(Alignment.CenterEnd),
                        text = endLabel,
                        style = TextStyle(
                            fontSize = 12.sp,
                            lineHeight = 16.sp,
                            fontWeight = FontWeight.Normal,
                            color = Color(0xFF8E97A4),
                        ),
                    )
                }

                // The first offset puts the label's left edge at the thumb's centre, and the
                // second shifts it back 25dp so the text sits roughly under the thumb.
                Text(
                    modifier = Modifier
                        .offset(
                            x = with(localDensity){
                                (thumbOffset + (thumbSize.width / 2)).toDp()},
                            y = 0.dp
                        )
                        .offset(
                            x = (-25).dp,
                            y = 0.dp
                        )
                    ,
                    text = valueLabel(value),
                    style = TextStyle(
                        fontSize = 16.sp,
                        lineHeight = 24.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = activeColor,
                    )
                )
            }
        }
    }
}
