/*
 * Immutable record of one bank: its links, active flag, minimum annual rate as text, and credit
 * products.
 */
package com.selbevia.mashinakg.ads.data

data class Bank(
    val id: Int,
    val name: String,
    val website_url: String,
    val logo_url: String,
    val static_type: String,
    val is_active: Boolean,
    val min_annual_interest_rate: String,
    val credit_products: List<CreditProduct>,
    val available_from: Double,
    val privacy_policy: String
)
