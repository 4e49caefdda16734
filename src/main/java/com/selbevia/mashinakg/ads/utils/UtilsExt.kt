/*
 * Number formatting and parsing helpers written as extension functions. Each formatter builds a
 * new DecimalFormat per call with its own separators, digit limits and rounding. The parsers keep
 * only digit characters and fall back to zero when parsing fails.
 */
package com.selbevia.mashinakg.ads.utils

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols

fun Double.formatNumberWithSpaces(): String {
    val symbols = DecimalFormatSymbols().apply {
        // The grouping separator is a no-break space, so 1234567.891 formats as "1 234 567.89"
        // with the pattern's two fraction digits.
        groupingSeparator = '\u00A0'
        decimalSeparator = '.'
    }
    val df = DecimalFormat("#,###.##", symbols)
    return df.format(this)
}

/**
 * The extension and this top-level function both compile to a static method taking a double, so
 * this one needs a distinct JVM name.
 */
@JvmName("formatNumberWithSpacesOf")
fun formatNumberWithSpaces(value: Double): String = value.formatNumberWithSpaces()

fun Int.formatNumberWithSpaces(): String {
    val symbols = DecimalFormatSymbols().apply {
        groupingSeparator = '\u00A0'
    }
    val df = DecimalFormat("#,###", symbols)
    return df.format(this)
}

fun String?.formatInt(): Int {
    // Non-digits are dropped, so "1 234" gives 1234, and a result too large for Int gives 0.
    return this?.filter { it.isDigit() }?.toIntOrNull() ?: 0
}

fun String?.formatDouble(): Double {
    // Only the first dot is kept, so "1.2.3" parses as 1.23.
    return this?.filterIndexed { index, char ->
        char.isDigit() || (char == '.' && this.indexOf('.') == index)
    }?.toDoubleOrNull() ?: 0.0
}

fun Double.toTrimmedString(decimals: Int = 2): String {
    val symbols = DecimalFormatSymbols().apply {
        decimalSeparator = ','
    }
    val format = DecimalFormat().apply {
        decimalFormatSymbols = symbols
        maximumFractionDigits = decimals
        minimumFractionDigits = 0
        isGroupingUsed = false
        // HALF_EVEN rounds ties to the even digit, so with decimals = 0 both 1.5 and 2.5 give "2".
        roundingMode = RoundingMode.HALF_EVEN
    }
    return format.format(this)
}

fun Double.toPlainString(): String {
    val format = DecimalFormat("#.##").apply {
        maximumFractionDigits = 2
        minimumFractionDigits = 0
        isGroupingUsed = false
        // DOWN truncates, so 1.999 gives "1.99". The decimal separator here follows the default
        // locale.
        roundingMode = RoundingMode.DOWN
    }
    return format.format(this)
}

fun String?.safeParseInt(): Int? {
    return this?.toIntOrNull()
}

fun Boolean.toInt(): Int {
    return if (this) 1 else 0
}
