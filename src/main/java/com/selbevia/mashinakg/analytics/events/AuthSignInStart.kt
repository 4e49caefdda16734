/*
 * Step-1 sign-in event recording where the flow was entered, under the key entry_point.
 */
package com.selbevia.mashinakg.analytics.events

data class AuthSignInStart(
    val entryPoint: String
) : Event(eventName = "auth_sign_in_start", flowName = "auth_sign_in", stepNumber = 1) {
    override fun toMap(): Map<String, Any?> = super.toMap() + mapOf("entry_point" to entryPoint)
}
