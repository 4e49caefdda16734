/*
 * Holds one term range in months with annual and monthly rates.
 */
package com.selbevia.mashinakg.ads.data

data class Term(
    val mbank_id: Int,
    val min_term_months: Int,
    val max_term_months: Int,
    val annual_interest_rate: String,
    val monthly_interest_rate: String,
)
