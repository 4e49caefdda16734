/*
 * Analytics string constants: the flow names for sign-in, sign-up and forgot-password, plus the
 * entry-point parameter key.
 */
package com.selbevia.mashinakg.analytics.events

class AuthConst {
    companion object {
        // Flows
        const val FLOW_AUTH_SIGN_IN = "auth_sign_in"
        const val FLOW_AUTH_SIGN_UP = "auth_sign_up"
        const val FLOW_AUTH_FORGOT = "auth_forgot"

        // Params
        const val ENTRY_POINT_KEY = "entry_point"
    }
}
