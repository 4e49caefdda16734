/*
 * Builds a sign-up start event whose map is the base Event entries plus login_type.
 */
package com.selbevia.mashinakg.analytics.events

import kotlin.collections.plus
import kotlin.collections.mapOf

data class AuthSignUpStart(
    val loginType: String
) : Event("auth_sign_up_start", "auth_sign_up", 1) {
    override fun toMap(): Map<String, Any?> {
        return super.toMap() + mapOf(
            "login_type" to loginType
        )
    }
}
