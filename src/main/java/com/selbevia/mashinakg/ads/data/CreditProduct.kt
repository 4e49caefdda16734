/*
 * Immutable credit product record: rates as strings, its product conditions, and agreement and
 * policy strings.
 */
package com.selbevia.mashinakg.ads.data

data class CreditProduct(
    val id: Int,
    val name: String,
    val credit_type: String,
    val insurance_rate: String,
    val min_annual_interest_rate: String,
    val product_conditions: List<ProductCondition>,
    val offer_agreement: String,
    val privacy_policy: String
)
