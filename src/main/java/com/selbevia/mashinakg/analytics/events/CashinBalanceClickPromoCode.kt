/*
 * Declares a single promo-code-click event, given only its name, through Event.Simple.
 */
package com.selbevia.mashinakg.analytics.events

data object CashinBalanceClickPromoCode : Event.Simple("cashin_balance_click_promocode")
