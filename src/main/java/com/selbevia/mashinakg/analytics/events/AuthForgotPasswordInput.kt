/*
 * Analytics event for step 2 of the forgot-password flow, where the new password is entered. It
 * adds only the login type.
 */
package com.selbevia.mashinakg.analytics.events

data class AuthForgotPasswordInput(
    val loginType: String
) : Event(
    eventName = "auth_forgot_password_input",
    flowName = AuthConst.FLOW_AUTH_FORGOT,
    stepNumber = 2
) {
    override fun toMap(): Map<String, Any?> =
        super.toMap() + mapOf(
            "login_type" to loginType
        )
}
