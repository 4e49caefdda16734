/*
 * Builds the completion analytics event for the ad promotion cashout flow, turning its fields,
 * including the optional product choice and error details, into a snake_case map added on top of
 * the base Event map.
 */
package com.selbevia.mashinakg.analytics.events

import com.selbevia.mashinakg.analytics.events.cashout_ad_promo.CashoutAdPromoErrorType

data class CashoutAdPromoCompleted(
    override val userId: Int,
    val productId: Int,
    val listingId: Int,
    val currentBalance: Double,
    val completionStatus: CompletionStatus,
    val productOption: String?,
    val amount: Int?,
    val hasError: Boolean,
    val errorType: CashoutAdPromoErrorType?,
    val errorApiCode: Int?,
    val errorApiDesc: String?
) : Event(
    eventName = "cashout_ad_promo_completed",
    userId = userId
) {
    override fun toMap(): Map<String, Any?> {
        // Enum values are sent as lowercased constant names, so renaming a constant changes the
        // reported string.
        val statusValue = completionStatus.name.lowercase()
        // A null errorType still produces an error_type key, with a null value.
        val errorTypeValue = errorType?.name?.lowercase()
        
        return super.toMap() + mapOf(
            "product_id" to productId,
            "listing_id" to listingId,
            "current_balance" to currentBalance,
            "product_option" to productOption,
            "amount" to amount,
            "completion_status" to statusValue,
            "has_error" to hasError,
            "error_type" to errorTypeValue,
            "error_api_code" to errorApiCode,
            "error_api_desc" to errorApiDesc
        )
    }
}
