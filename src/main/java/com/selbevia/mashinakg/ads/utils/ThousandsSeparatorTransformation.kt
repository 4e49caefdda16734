/*
 * Shows a numeric string with a space between each group of three integer digits while the stored
 * text stays unformatted. Everything before the first comma is grouped, and the comma with
 * whatever follows it is appended unchanged. The offset mapping moves cursor and selection
 * positions between the raw and the displayed text so they stay aligned.
 */
package com.selbevia.mashinakg.ads.utils

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

class ThousandsSeparatorTransformation() : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val originalText = text.text
        if (originalText.isEmpty()) {
            return TransformedText(text, OffsetMapping.Identity)
        }

        val commaIndex = originalText.indexOf(',')
        val integerPart = if (commaIndex >= 0) originalText.substring(0, commaIndex) else originalText
        val fractionPart = if (commaIndex >= 0) originalText.substring(commaIndex) else ""

        val formattedInteger = if (integerPart.isNotEmpty()) {
            // Grouping works from the right by reversing, chunking and reversing back, so
            // "1234567" becomes "7654321", then "765 432 1", then "1 234 567".
            integerPart.reversed().chunked(3).joinToString(" ").reversed()
        } else {
            ""
        }

        val formattedText = formattedInteger + fractionPart

        val offsetMapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                if (offset == 0) return 0
                if (offset > originalText.length) return formattedText.length

                // For a cursor inside the integer part, the loop walks the displayed integer and
                // counts every character up to the point where `offset` digits have been passed.
                // For "1 234" with offset 2 it steps over '1', ' ' and '2', then stops at '3' and
                // returns 3.
                if (offset <= integerPart.length) {
                    var digitsCount = 0
                    var spacesCount = 0
                    var i = 0
                    while (i < formattedInteger.length) {
                        if (formattedInteger[i] != ' ') {
                            if (digitsCount >= offset) break
                            digitsCount++
                        }
                        spacesCount++
                        i++
                    }
                    return spacesCount
                } else {
                    // Past the integer part, all group spaces lie before the cursor, so the raw
                    // offset shifts by their total.
                    val spacesBefore = formattedInteger.count { it == ' ' }
                    return offset + spacesBefore
                }
            }

            override fun transformedToOriginal(offset: Int): Int {
                if (offset == 0) return 0
                if (offset > formattedText.length) return originalText.length

                // The raw position is the number of non-space characters left of the displayed
                // offset, kept within the raw length.
                val digitsOnly = formattedText.take(offset).count { it != ' ' }
                return digitsOnly.coerceIn(0, originalText.length)
            }
        }

        return TransformedText(AnnotatedString(formattedText), offsetMapping)
    }
}
