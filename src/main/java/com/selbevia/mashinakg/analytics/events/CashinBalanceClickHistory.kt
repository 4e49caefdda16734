/*
 * Declares a single, parameterless history-click event built on Event.Simple.
 */
package com.selbevia.mashinakg.analytics.events

data object CashinBalanceClickHistory : Event.Simple("cashin_balance_click_history")
