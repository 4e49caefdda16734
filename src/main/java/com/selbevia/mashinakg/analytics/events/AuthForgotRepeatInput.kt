/*
 * Step 2 forgot-password analytics event for the repeated-password input. Like its neighbours, it
 * adds just the login type.
 */
package com.selbevia.mashinakg.analytics.events

data class AuthForgotRepeatInput(
    val loginType: String
) : Event(
    eventName = "auth_forgot_repeat_input",
    flowName = AuthConst.FLOW_AUTH_FORGOT,
    stepNumber = 2
) {
    override fun toMap(): Map<String, Any?> =
        super.toMap() + mapOf(
            "login_type" to loginType
        )
}
