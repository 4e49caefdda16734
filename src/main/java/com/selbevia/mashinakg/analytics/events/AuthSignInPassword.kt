/*
 * Step-2 sign-in event that adds only the login type to the base map.
 */
package com.selbevia.mashinakg.analytics.events

data class AuthSignInPassword(
    val loginType: String,
) : Event(eventName = "auth_sign_in_password", flowName = "auth_sign_in", stepNumber = 2) {
    override fun toMap(): Map<String, Any?> = super.toMap() + mapOf("login_type" to loginType)
}
