/*
 * Outcomes a flow can end with; the events send them lowercased.
 */
package com.selbevia.mashinakg.analytics.events

enum class CompletionStatus {
    SUCCESS,
    ABANDONED,
    VALIDATION_FAILED,
    ALREADY_EXISTS
}
