/*
 * Enumerates entry point values for analytics, with UNKNOWN as the fallback when a string matches
 * none.
 */
package com.selbevia.mashinakg.analytics.events

enum class EntryPoints {
    BOTTOM_NAVIGATION,
    USER_CABINET,
    BURGER_MENU,
    ADS_LIST,
    CHAT,
    BUY_PRODUCT,
    PUSH,
    VIN_CHECK_RESULT,
    CAR_CHECK_RESULT,
    OFFER_SERVICE,
    CREATE_COMPANY,
    AD_DETAIL,
    UNPAID_AD,
    ADS_SELLER,
    URGENT_ADS_LIST,
    AD_COMMENTS,
    COMPANY_DETAIL,
    PRICE_HISTORY,
    APPROVED_CREDIT,
    PAYMENT_HISTORY,
    FAVORITES_ADS_LIST,
    MY_ADS_LIST,
    UNKNOWN;

    companion object {
        @JvmStatic
        fun fromString(value: String?): EntryPoints {
            // Matches the constant name ignoring case, so "ad_detail" gives AD_DETAIL, while null
            // or unmatched text like "ad detail" gives UNKNOWN.
            return entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: UNKNOWN
        }
    }
}
