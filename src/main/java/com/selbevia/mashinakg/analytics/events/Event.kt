/*
 * Base for analytics events: holds the name plus an optional flow, step and user, and toMap emits
 * the shared keys that subclasses extend with +.
 */
package com.selbevia.mashinakg.analytics.events

abstract class Event(
    open val eventName: String,
    open val flowName: String? = null,
    open val stepNumber: Int? = null,
    open val userId: Int? = null,
) {
    open class Simple(
        eventName: String,
        flowName: String? = null,
        stepNumber: Int? = null,
    ) : Event(eventName, flowName, stepNumber)

    val appVersion: String = "2.7.5"

    /**
     * eventName is not among these keys.
     */
    open fun toMap(): Map<String, Any?> = mapOf(
        "user_id" to userId,
        "app_version" to appVersion,
        "flow_name" to flowName,
        "step_number" to stepNumber
    )
}
