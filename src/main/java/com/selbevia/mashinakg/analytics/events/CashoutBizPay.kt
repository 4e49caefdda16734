/*
 * Builds the payment-step analytics event of the business cashout flow; unlike the completion
 * event, every product field and the amount are non-null here.
 */
package com.selbevia.mashinakg.analytics.events

data class CashoutBizPay(
    override val userId: Int,
    val dealerActive: Boolean,
    val productId: Int,
    val productNew: Boolean,
    val productOption: String,
    val amount: Int
    ) : Event(eventName = "cashout_biz_pay", userId = userId) {
    override fun toMap(): Map<String, Any?> {
        return super.toMap() + mapOf(
            "dealer_active" to dealerActive,
            "product_id" to productId,
            "product_new" to productNew,
            "product_option" to productOption,
            "amount" to amount
        )
    }
}
