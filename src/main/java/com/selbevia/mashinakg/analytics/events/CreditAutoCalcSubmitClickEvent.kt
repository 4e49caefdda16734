/*
 * Analytics event for submitting the auto-credit calculator. It records the listing, the credit
 * type and car price as inputs, the computed total, first payment, monthly payment and rate, and
 * how the attempt ended. hasError is an Int flag rather than a Boolean, and errorType is nullable.
 */
package com.selbevia.mashinakg.analytics.events

data class CreditAutoCalcSubmitClickEvent(
    val listingId: Int,
    val regUser: Int,
    override val userId: Int?,

    val creditType: String,
    val carPrice: Double,

    // Результаты
    val creditTotalAmount: Double,
    val creditFirstAmount: Double,
    val creditMonthlyAmount: Double,
    val creditRatePct: Double,

    val completionStatus: String,
    val hasError: Int,
    val errorType: String?,
) : Event(
    eventName = "credit_auto_calc_submit_click",
    userId = userId
) {
    /**
     * A null errorType still adds the error_type key with a null value. The Double fields are
     * passed through unrounded.
     */
    override fun toMap(): Map<String, Any?> = super.toMap() + mapOf(
        "listing_id" to listingId,
        "reg_user" to regUser,

        "credit_type" to creditType,
        "car_price" to carPrice,

        "credit_total_amount" to creditTotalAmount,
        "credit_first_amount" to creditFirstAmount,
        "credit_monthly_amount" to creditMonthlyAmount,
        "credit_rate_pct" to creditRatePct,

        "completion_status" to completionStatus,
        "has_error" to hasError,
        "error_type" to errorType,
    )
}
