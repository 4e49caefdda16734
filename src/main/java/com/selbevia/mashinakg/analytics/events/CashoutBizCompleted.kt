/*
 * Builds the analytics payload sent when the business cashout flow finishes, joining the base
 * event map with the outcome, product and error details.
 */
package com.selbevia.mashinakg.analytics.events

import com.selbevia.mashinakg.analytics.events.cashout_biz.CashoutBizErrorType

data class CashoutBizCompleted(
    override val userId: Int?,
    val dealerActive: Boolean,
    val completionStatus: CompletionStatus,
    val productId: Int?,
    val productNew: Boolean?,
    val productOption: String?,
    val amount: Int?,
    val hasError: Boolean,
    val errorType : CashoutBizErrorType?,
    val errorApiCode: Int?,
    val errorApiDesc: String?
) : Event(eventName = "cashout_biz_completed", userId = userId) {
    override fun toMap(): Map<String, Any?> {
        // Map plus keeps the base entries and adds these, and a key present in both takes the
        // value given here. Enum names are lowercased, so VALIDATION_FAILED is sent as
        // validation_failed, and a null errorType stays null.
        return super.toMap() + mapOf(
            "dealer_active" to dealerActive,
            "completion_status" to completionStatus.name.lowercase(),
            "product_id" to productId,
            "product_new" to productNew,
            "product_option" to productOption,
            "amount" to amount,
            "has_error" to hasError,
            "error_type" to errorType?.name?.lowercase(),
            "error_api_code" to errorApiCode,
            "error_api_desc" to errorApiDesc
        )
    }
}
