package com.selbevia.mashinakg.ads

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp

/**
 * Drags the credit calculator's term slider to its end with a finger: its track (36dp high, no semantics of its own)
 * lies just above the row that shows the term, given here as [termLabel]. Kotlin, since the touch calls take
 * Offset, a value class that Java can't pass.
 */
fun dragTermToEnd(termLabel: SemanticsNodeInteraction) {
    termLabel.performTouchInput {
        val y = -18.dp.toPx()
        down(Offset(centerX, y))
        moveBy(Offset(40f, 0f))
        moveTo(Offset(centerX + 4000f, y))
        up()
    }
}
