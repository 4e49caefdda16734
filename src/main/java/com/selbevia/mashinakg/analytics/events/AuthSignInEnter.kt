/*
 * Step-2 sign-in event with the same error fields as the continue event but no completion status.
 */
package com.selbevia.mashinakg.analytics.events

data class AuthSignInEnter(
    val loginType: String,
    val hasError: Boolean,
    val authErrorType: AuthErrorType?,
    val errorApiCode: Int?,
    val errorApiDesc: String?,
) : Event(eventName = "auth_sign_in_enter", flowName = "auth_sign_in", stepNumber = 2) {
    /**
     * Keys added here replace any same-named keys from super.toMap(), since Map plus keeps the
     * right-hand value.
     */
    override fun toMap(): Map<String, Any?> = super.toMap() + mapOf(
        "login_type" to loginType,
        "has_error" to hasError,
        "error_type" to authErrorType?.name?.lowercase(),
        "error_api_code" to errorApiCode,
        "error_api_desc" to errorApiDesc
    )
}
