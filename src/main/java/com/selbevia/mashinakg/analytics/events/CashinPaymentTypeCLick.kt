/*
 * Analytics event for picking a payment account type; it adds the account's id and name to the
 * base Event map.
 */
package com.selbevia.mashinakg.analytics.events

data class CashinPaymentTypeCLick(
    val paymentAccountId: Int,
    val paymentAccountName: String,
) : Event(eventName = "cashin_payment_type_click") {

    override fun toMap(): Map<String, Any?> = super.toMap() + mapOf(
        "payment_account_id" to paymentAccountId,
        "payment_account_name" to paymentAccountName
    )
}
