/*
 * Builds a password-input sign-up event whose map is the base Event entries plus login_type, which
 * replaces any base key of that name.
 */
package com.selbevia.mashinakg.analytics.events

import kotlin.collections.plus
import kotlin.collections.mapOf

data class AuthSignUpInputPassword(
    val loginType: String
) : Event("auth_sign_up_input_password", "auth_sign_up", 2) {
    override fun toMap(): Map<String, Any?> {
        return super.toMap() + mapOf(
            "login_type" to loginType
        )
    }
}
