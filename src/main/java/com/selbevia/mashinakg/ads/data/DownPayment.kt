/*
 * Holds down payment bounds as text, group term-month bounds as integers, and a list of terms.
 */
package com.selbevia.mashinakg.ads.data

data class DownPayment(
    val min_down_payment: String,
    val max_down_payment: String,
    val min_group_term_months: Int,
    val max_group_term_months: Int,
    val terms: List<Term>
)
