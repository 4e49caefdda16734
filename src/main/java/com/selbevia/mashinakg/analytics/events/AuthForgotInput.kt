/*
 * Analytics event for step 1 of the forgot-password flow. It records the entered login type
 * together with the outcome and any error details.
 */
package com.selbevia.mashinakg.analytics.events

data class AuthForgotInput(
    val loginType: String,
    val hasError: Boolean,
    val authErrorType: AuthErrorType?,
    val completionStatus: CompletionStatus,
    val errorApiCode: Int?,
    val errorApiDesc: String?
) : Event(
    eventName = "auth_forgot_input",
    flowName = AuthConst.FLOW_AUTH_FORGOT,
    stepNumber = 1
) {

    /**
     * Null error fields stay in the map as null values. The error type becomes its lowercased enum
     * name, so SMS_LIMIT becomes "sms_limit".
     */
    override fun toMap(): Map<String, Any?> =
        super.toMap() + mapOf(
            "login_type" to loginType,
            "has_error" to hasError,
            "error_type" to authErrorType?.name?.lowercase(),
            "completion_status" to completionStatus.name.lowercase(),
            "error_api_code" to errorApiCode,
            "error_api_desc" to errorApiDesc
        )
}
