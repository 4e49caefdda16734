/*
 * Error categories that the cash-in analytics methods accept as their optional errorType.
 */
package com.selbevia.mashinakg.analytics.events.cashin

enum class CashinErrorType {
    PHONE_ERROR, OTP_ERROR, INVALID_PHONE, UNKNOWN_ERROR
}
