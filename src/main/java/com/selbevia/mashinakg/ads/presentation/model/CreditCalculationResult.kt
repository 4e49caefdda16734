/*
 * Result of one payment calculation, as returned by CreditCalculator.calculate.
 */
package com.selbevia.mashinakg.ads.presentation.model

data class CreditCalculationResult(
    val termId: Int,
    val loanAmount: Double,
    val monthlyPayment: Double,
    val overpayment: Double,
    val annualRate: Double
)
