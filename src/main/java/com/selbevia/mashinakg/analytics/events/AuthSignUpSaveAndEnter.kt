/*
 * Builds a save-and-enter sign-up event whose map extends the base Event entries with login type
 * and error fields but no completion status.
 */
package com.selbevia.mashinakg.analytics.events

import kotlin.collections.plus
import kotlin.collections.mapOf

data class AuthSignUpSaveAndEnter(
    val loginType: String,
    val hasError: Boolean,
    val authErrorType: AuthErrorType?,
    val errorApiCode: Int?,
    val errorApiDesc: String?
) : Event("auth_sign_up_save_and_enter", "auth_sign_up", 2) {
    override fun toMap(): Map<String, Any?> {
        val data = super.toMap()
        // A null authErrorType or API error field still leaves its key in the map, holding null.
        val errorData = mapOf(
            "login_type" to loginType,
            "has_error" to hasError,
            "error_type" to authErrorType?.name?.lowercase(),
            "error_api_code" to errorApiCode,
            "error_api_desc" to errorApiDesc
        )
        return data + errorData
    }
}
