/*
 * Analytics event for a finished balance top-up; toMap adds amounts, status and error fields to
 * the base Event map.
 */
package com.selbevia.mashinakg.analytics.events

import com.selbevia.mashinakg.analytics.events.cashin.CashinErrorType

data class CashinBalanceCompleted(
    val amount: Int,
    val amountBonus: Int,
    val amountTotal: Int,
    val completionStatus: CompletionStatus,
    val hasError: Boolean,
    val errorType: CashinErrorType?,
    val errorApiCode: Int?,
    val errorApiDesc: String?,
) : Event(eventName = "cashin_balance_completed") {

    /**
     * Enums are sent as lowercased names, so ABC_DEF becomes abc_def; a null errorType still sends
     * its key, with a null value.
     */
    override fun toMap(): Map<String, Any?> = super.toMap() + mapOf(
        "amount" to amount,
        "amount_bonus" to amountBonus,
        "amount_total" to amountTotal,
        "completion_status" to completionStatus.name.lowercase(),
        "has_error" to hasError,
        "error_type" to errorType?.name?.lowercase(),
        "error_api_code" to errorApiCode,
        "error_api_desc" to errorApiDesc,
    )

}
