/*
 * Lists the authentication input fields, each with a fixed position number.
 */
package com.selbevia.mashinakg.analytics.auth

enum class AuthField(val position: Int) {
    PHONE(0),
    EMAIL(1),
    PASSWORD(2),
    NEW_PASSWORD_SIGN_UP(3),
    RE_PASSWORD_SIGN_UP(4),
    NEW_PASSWORD_FORGOT(5),
    RE_PASSWORD_FORGOT(6)
}
