/*
 * Holds one product's financing bounds, group down-payment and term ranges in months, two flags
 * and down-payment options.
 */
package com.selbevia.mashinakg.ads.data

data class ProductCondition(
    val min_financing_amount: String,
    val max_financing_amount: String,
    val min_group_down_payment: String,
    val max_group_down_payment: String,
    val min_group_term_months: Int,
    val max_group_term_months: Int,
    val is_cis_china: Boolean,
    val is_electric: Boolean,
    val down_payments: List<DownPayment>
)
