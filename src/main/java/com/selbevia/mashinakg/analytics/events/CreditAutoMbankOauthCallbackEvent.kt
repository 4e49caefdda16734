/*
 * Analytics event for the auto-credit OAuth callback that logs the callback code and response
 * text.
 */
package com.selbevia.mashinakg.analytics.events

data class CreditAutoMbankOauthCallbackEvent(
    val listingId: Int,
    val regUser: Int,
    override val userId: Int?,
    val callbackCode: Int,          // код ответа callback
    val callbackResponse: String,
) : Event(
    eventName = "credit_auto_mbank_oauth_callback",
    userId = userId
) {
    /**
     * The raw callback response string goes into the map unchanged, next to the parent event's
     * entries.
     */
    override fun toMap(): Map<String, Any?> = super.toMap() + mapOf(
        "listing_id" to listingId,
        "reg_user" to regUser,
        "callback_code" to callbackCode,
        "callback_response" to callbackResponse
    )
}
