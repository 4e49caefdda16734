/*
 * Turns null or negative Int values into null; zero passes through.
 */
package com.selbevia.mashinakg.utils

class IntExtensions {
    companion object{

        @JvmStatic
        fun Int?.positiveOrNull(): Int? {
            return if (this == null || this < 0) null else this
        }

    }
}
