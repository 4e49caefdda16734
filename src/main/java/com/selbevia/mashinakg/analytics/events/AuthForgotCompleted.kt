/*
 * Analytics event closing the forgot-password flow. Unlike the other forgot events, its step
 * number comes from the caller, and it reports the login type and lowercased completion status.
 */
package com.selbevia.mashinakg.analytics.events

data class AuthForgotCompleted(
    override val stepNumber: Int,
    val loginType: String,
    val completionStatus: CompletionStatus
) : Event(
    eventName = "auth_forgot_completed",
    flowName = AuthConst.FLOW_AUTH_FORGOT,
    stepNumber = stepNumber
) {

    override fun toMap(): Map<String, Any?> =
        super.toMap() + mapOf(
            "login_type" to loginType,
            "completion_status" to completionStatus.name.lowercase()
        )
}
