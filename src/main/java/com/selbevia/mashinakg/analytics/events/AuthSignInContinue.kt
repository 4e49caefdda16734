/*
 * Step-1 sign-in event carrying the outcome plus optional error details, serialized by extending
 * the base Event map.
 */
package com.selbevia.mashinakg.analytics.events

data class AuthSignInContinue(
    val loginType: String,
    val hasError: Boolean,
    val authErrorType: AuthErrorType?,
    val completionStatus: CompletionStatus,
    val errorApiCode: Int?,
    val errorApiDesc: String?,
) : Event(eventName = "auth_sign_in_continue", flowName = "auth_sign_in", stepNumber = 1) {
    /**
     * Null error fields still appear as keys with null values; error_type is null when
     * authErrorType is null, otherwise its lowercased name.
     */
    override fun toMap(): Map<String, Any?> = super.toMap() + mapOf(
        "login_type" to loginType,
        "completion_status" to completionStatus.name.lowercase(),
        "has_error" to hasError,
        "error_type" to authErrorType?.name?.lowercase(),
        "error_api_code" to errorApiCode,
        "error_api_desc" to errorApiDesc
    )
}
