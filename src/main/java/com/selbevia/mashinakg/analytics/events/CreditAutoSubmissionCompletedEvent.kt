/*
 * Describes one finished credit auto submission as an analytics event, carrying listing, loan
 * figures, outcome and error details, and flattening them into a snake_case map on top of the
 * shared Event keys.
 */
package com.selbevia.mashinakg.analytics.events

data class CreditAutoSubmissionCompletedEvent(
    val listingId: Int,
    val regUser: Int,
    override val userId: Int?,
    val creditType: String,
    val carPrice: Double,
    val creditTotalAmount: Double,
    val creditFirstAmount: Double,
    val creditMonthlyAmount: Double,
    val creditRatePct: Double,
    val completionStatus: String,
    val hasError: Int,
    val errorType: String?,
    val errorApiCode: Int?,
    val errorApiDesc: String?
) : Event("credit_auto_submission_completed", userId = userId) {
    /**
     * None of these keys clash with the base keys, so the + keeps both sets; null error fields
     * stay in the map as null-valued keys rather than being dropped.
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
        "error_api_code" to errorApiCode,
        "error_api_desc" to errorApiDesc
    )
}
