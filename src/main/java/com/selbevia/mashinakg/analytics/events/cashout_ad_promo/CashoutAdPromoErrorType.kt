package com.selbevia.mashinakg.analytics.events.cashout_ad_promo

/** Все возможные ошибки, происходящие в процессе на этапах оплаты продвижения. */
enum class CashoutAdPromoErrorType {
    /**
     * This is the only value, so every reported promo payment error carries this type.
     */
    UNKNOWN_ERROR,
}
