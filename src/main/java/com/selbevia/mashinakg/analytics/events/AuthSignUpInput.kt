/*
 * Builds a sign-up input event whose map extends the base Event entries with login, error and
 * completion fields.
 */
package com.selbevia.mashinakg.analytics.events

import kotlin.collections.plus
import kotlin.collections.mapOf

data class AuthSignUpInput(
    val loginType: String,
    val hasError: Boolean,
    val authErrorType: AuthErrorType?,
    val completionStatus: CompletionStatus,
    val errorApiCode: Int?,
    val errorApiDesc: String?
) : Event("auth_sign_up_input", "auth_sign_up", 1) {
    override fun toMap(): Map<String, Any?> {
        val data = super.toMap()
        // A null authErrorType keeps the error_type key, holding null; enum names are lowercased
        // before they are stored.
        val errorData = mapOf(
            "login_type" to loginType,
            "has_error" to hasError,
            "error_type" to authErrorType?.name?.lowercase(),
            "completion_status" to completionStatus.name.lowercase(),
            "error_api_code" to errorApiCode,
            "error_api_desc" to errorApiDesc
        )
        // Where keys repeat, the errorData entries replace the base ones.
        return data + errorData
    }
}
