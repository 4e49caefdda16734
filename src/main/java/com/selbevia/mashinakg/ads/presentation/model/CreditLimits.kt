package com.selbevia.mashinakg.ads.presentation.model

/**
 * Bounds built by CreditCalculator.getLimits. The calculator screen reads only the derived values
 * below: the price and loan bounds, the initial payment range and the term range.
 */
data class CreditLimits(
    val minDownPayment: Int,
    val minDownPaymentGroup: Int,
    val minSimpleTermMonths: Int,
    val maxSimpleTermMonths: Int,
    val minSimpleCreditAmount: Int,
    val maxSimpleCreditAmount: Int,
    val minDownPercent: Double,
    val minDownPercentGroup: Double,
    val minCreditAmount: Int,
    val maxCreditAmount: Int,
    val minGroupCreditAmount: Int,
    val maxGroupCreditAmount: Int,
    val allMinCreditAmount: Int,
    val minInitialPayment: Int
) {
    // The smallest price for which the smallest loan can be taken with the smallest percent.
    val absoluteMinCarPrice: Double get() = allMinCreditAmount.toDouble()
    val absoluteMinLoanAmount: Double get() = minCreditAmount.toDouble()
    val absoluteMaxLoanAmount: Double get() = maxCreditAmount.toDouble()

    // The lowest feasible initial payment for this price; the field starts with it.
    val currentMinInitialPayment: Double get() = minInitialPayment.toDouble()

    // The price less the smallest loan of all conditions.
    val maxInitialPayment: Double get() = minDownPaymentGroup.toDouble()

    // The term range of the condition the current loan falls in.
    val minTermMonths: Int get() = minSimpleTermMonths
    val maxTermMonths: Int get() = maxSimpleTermMonths
}
