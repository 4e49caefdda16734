/*
 * Sign-up counterpart of the sign-in completion event, with a caller-supplied step number and the
 * same login_type and completion_status keys.
 */
package com.selbevia.mashinakg.analytics.events

data class AuthSignUpCompleted(
    override val stepNumber: Int,
    val loginType: String,
    val completionStatus: CompletionStatus,
) : Event(eventName = "auth_sign_up_completed", flowName = "auth_sign_up", stepNumber = stepNumber) {
    override fun toMap(): Map<String, Any?> = super.toMap() + mapOf(
        "login_type" to loginType,
        "completion_status" to completionStatus.name.lowercase(),
    )
}
