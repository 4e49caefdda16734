/*
 * Step 1 analytics event that opens the forgot-password flow. Its only extra parameter is the
 * login type.
 */
package com.selbevia.mashinakg.analytics.events

data class AuthForgotStart(
    val loginType: String
) : Event(
    eventName = "auth_forgot_start",
    flowName = AuthConst.FLOW_AUTH_FORGOT,
    stepNumber = 1
) {
    override fun toMap(): Map<String, Any?> =
        super.toMap() + mapOf(
            "login_type" to loginType
        )
}
