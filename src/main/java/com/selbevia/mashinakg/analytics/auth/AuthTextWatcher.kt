/*
 * Logs one analytics event when the user starts typing in an authentication field. The first
 * character entered into an empty field fires an event chosen by the field type, and clearing the
 * field rearms it.
 */
package com.selbevia.mashinakg.analytics.auth

import android.text.Editable
import android.text.TextWatcher
import com.selbevia.mashinakg.analytics.AnalyticsService
import com.selbevia.mashinakg.analytics.events.AuthForgotPasswordInput
import com.selbevia.mashinakg.analytics.events.AuthForgotRepeatInput
import com.selbevia.mashinakg.analytics.events.AuthSignInInput
import com.selbevia.mashinakg.analytics.events.AuthSignInPassword
import com.selbevia.mashinakg.analytics.events.AuthSignUpInputPassword
import com.selbevia.mashinakg.analytics.events.AuthSignUpInputPasswordAgain
import com.selbevia.mashinakg.analytics.events.Event

class AuthTextWatcher(
    val mode: String,
    val field: AuthField,
    val analyticsService: AnalyticsService,
) : TextWatcher {
    /**
     * Set once the event for the current input has been logged, and cleared when the text becomes
     * empty.
     */
    private var hasFired = false

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // The reset comes before the check, so clearing the field and typing again logs a second
        // event. Pasting several characters at once into an empty field logs nothing, because the
        // length never equals 1.
        if (s.isNullOrEmpty()) hasFired = false
        if (!hasFired && s?.length == 1) {
            hasFired = true
            sendAnalytics()
        }
    }

    private fun sendAnalytics() {
        val event: Event = when (field) {
            // Phone and email share one event, which receives the lowercased field name, "phone"
            // or "email", instead of the mode.
            AuthField.PHONE, AuthField.EMAIL -> AuthSignInInput(field.name.lowercase())
            AuthField.PASSWORD -> AuthSignInPassword(mode)
            AuthField.NEW_PASSWORD_SIGN_UP -> AuthSignUpInputPassword(mode)
            AuthField.RE_PASSWORD_SIGN_UP -> AuthSignUpInputPasswordAgain(mode)
            AuthField.NEW_PASSWORD_FORGOT -> AuthForgotPasswordInput(mode)
            AuthField.RE_PASSWORD_FORGOT -> AuthForgotRepeatInput(mode)
        }
        analyticsService.logEvent(event)
    }
}
