/*
 * Step-1 sign-in event that adds only the login type to the base map.
 */
package com.selbevia.mashinakg.analytics.events

data class AuthSignInInput(
    val loginType: String,
) : Event(eventName = "auth_sign_in_input", flowName = "auth_sign_in", stepNumber = 1) {
    override fun toMap(): Map<String, Any?> = super.toMap() + mapOf("login_type" to loginType)
}
