/*
 * Sign-in completion event whose step number comes from the caller instead of being fixed like the
 * other sign-in steps.
 */
package com.selbevia.mashinakg.analytics.events

data class AuthSignInCompleted(
    override val stepNumber: Int,
    val loginType: String,
    val completionStatus: CompletionStatus,
) : Event(eventName = "auth_sign_in_completed", flowName = "auth_sign_in", stepNumber = stepNumber) {
    /**
     * Map plus lets these keys replace same-named base keys; the enum constant's name is
     * lowercased before sending.
     */
    override fun toMap(): Map<String, Any?> = super.toMap() + mapOf(
        "login_type" to loginType,
        "completion_status" to completionStatus.name.lowercase(),
    )
}
