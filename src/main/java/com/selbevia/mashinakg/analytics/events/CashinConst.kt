/*
 * Holds the map key that CashinBalanceStart uses for its entry point.
 */
package com.selbevia.mashinakg.analytics.events

class CashinConst {
    companion object {
        const val ENTRY_POINT_KEY = "entry_point"
    }
}
