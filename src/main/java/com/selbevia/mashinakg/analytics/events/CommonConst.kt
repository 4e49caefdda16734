/*
 * Holds the entry point map key as a compile-time constant.
 */
package com.selbevia.mashinakg.analytics.events

class CommonConst {
    companion object {
        const val ENTRY_POINT_KEY = "entry_point"
    }
}
