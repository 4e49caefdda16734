package com.selbevia.mashinakg.analytics.events.credit

/** Все возможные ошибки, происходящие в процессе оформления кредита. */
enum class CreditErrorType {
    /**
     * Names are sent lowercased, so OAUTH_ERROR is logged as "oauth_error".
     */
    GET_FCM_TOKEN_ERROR,
    PRODUCT_CONDITIONS_ERROR,
    OAUTH_ERROR,
    LIMIT_APPLICATION_ERROR,
    AGE_CREDIT_ERROR,
    AGE_AFTER_CREDIT_ERROR,
    CREDIT_DATA_LOAD_ERROR,
    UNKNOWN_ERROR,
}
