/*
 * Filters numeric text input, accepting a keystroke only if the existing text plus the typed text
 * parses as a float within min and max, in either order. Returning null keeps the input and
 * returning "" drops it. Once the text holds a dot followed by one digit, further input is
 * rejected, which limits entry to one decimal place.
 */
package com.selbevia.mashinakg.helpers;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterMinMax implements InputFilter {

    private final float min;
    private final float max;

    public InputFilterMinMax(float min, float max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Both strings must parse as floats, or the constructor throws NumberFormatException.
     */
    public InputFilterMinMax(String min, String max) {
        this.min = Float.valueOf(min);
        this.max = Float.valueOf(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // A lone dot typed into an empty field becomes "0.", so the text stays parseable.
            if(source.equals(".") && dest.toString().length() == 0)
            {
                return "0.";
            }

            if(dest.toString().contains("."))
            {
                int index = dest.toString().indexOf(".");
                String res = dest.toString().substring(index);
                if(res.length() == 2) {
                    return "";
                }
            }

            // With min 0 and max 100, dest "10" plus source "5" gives 105, which is out of range,
            // so "" is returned. A parse failure also ends in "".
            float input = Float.valueOf(dest.toString() + source);
            if (isInRange(min, max, input))
                return null;
        } catch (Exception nfe) { }
        return "";
    }

    private boolean isInRange(float a, float b, float c) {
        // Bounds may come in either order, so (100, 0) is treated the same as (0, 100).
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
