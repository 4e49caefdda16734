/*
 * Parameterless singleton analytics event marking the start of a payment top-up.
 */
package com.selbevia.mashinakg.analytics.events

data object CashinPaymentStart : Event.Simple(eventName = "cashin_payment_start")
