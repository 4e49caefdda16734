/*
 * Step 2 forgot-password analytics event for the save-and-enter action. It reports the login type
 * and error details but, unlike the input event, no completion status.
 */
package com.selbevia.mashinakg.analytics.events

data class AuthForgotSaveAndEnter(
    val loginType: String,
    val hasError: Boolean,
    val authErrorType: AuthErrorType?,
    val errorApiCode: Int?,
    val errorApiDesc: String?
) : Event(
    eventName = "auth_forgot_save_and_enter",
    flowName = AuthConst.FLOW_AUTH_FORGOT,
    stepNumber = 2
) {
    /**
     * With +, any key here replaces a same-named key from super.toMap().
     */
    override fun toMap(): Map<String, Any?> =
        super.toMap() + mapOf(
            "login_type" to loginType,
            "has_error" to hasError,
            "error_type" to authErrorType?.name?.lowercase(),
            "error_api_code" to errorApiCode,
            "error_api_desc" to errorApiDesc
        )
}
