/*
 * Analytics event for a finished payment top-up, carrying the chosen payment account, phone code,
 * amount and outcome.
 */
package com.selbevia.mashinakg.analytics.events

import com.selbevia.mashinakg.analytics.events.cashin.CashinErrorType

data class CashinPaymentCompleted(
    val paymentAccountId: Int,
    val paymentAccountName: String,
    val phoneCode: String,
    val amount: Int,
    val completionStatus: CompletionStatus,
    val hasError: Boolean,
    val errorType: CashinErrorType?,
    val errorApiCode: Int?,
    val errorApiDesc: String?,
) : Event(eventName = "cashin_payment_completed") {

    /**
     * Entries on the right of + replace any equal key from super.toMap(); enums become lowercased
     * names, and null error fields keep their keys with null values.
     */
    override fun toMap(): Map<String, Any?> = super.toMap() + mapOf(
        "payment_account_id" to paymentAccountId,
        "payment_account_name" to paymentAccountName,
        "phone_code" to phoneCode,
        "amount" to amount,
        "completion_status" to completionStatus.name.lowercase(),
        "has_error" to hasError,
        "error_type" to errorType?.name?.lowercase(),
        "error_api_code" to errorApiCode,
        "error_api_desc" to errorApiDesc,
    )
}
