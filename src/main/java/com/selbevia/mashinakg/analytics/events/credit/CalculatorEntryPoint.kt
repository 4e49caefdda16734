/*
 * Two credit calculator entry points, logged by lowercase enum name.
 */
package com.selbevia.mashinakg.analytics.events.credit

enum class CalculatorEntryPoint {
    BUTTON,
    SCROLL,
}
