/*
 * Fits a credit calculator's initial payment and term to a product's limits.
 * adjustCreditCalculator writes straight into Compose mutable states. It may reset the payment to
 * the calculator's minimum for the car price, then clamps the term.
 * CreditCalculatorComponentEffect wraps plain values in fresh states, runs the same adjustment and
 * reports the results through callbacks.
 */
package com.selbevia.mashinakg.ads.ui

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

import com.selbevia.mashinakg.ads.data.CreditProduct
import com.selbevia.mashinakg.ads.presentation.model.CreditCalculator
import com.selbevia.mashinakg.ads.presentation.model.CreditLimits

internal fun adjustCreditCalculator(
    calculator: CreditCalculator,
    activeProduct: CreditProduct,
    limits: CreditLimits,
    reCalculateInitialPayment: MutableState<Boolean>,
    actualCarPrice: MutableState<Double>,
    initialPayment: MutableDoubleState,
    termMonths: MutableIntState,
) {
    // The payment is replaced only when this flag is set; otherwise it is kept as is, with no
    // check against the minimum.
    if (reCalculateInitialPayment.value) {
        initialPayment.doubleValue =
            calculator.minInitialPayments(actualCarPrice.value, activeProduct)
    }
    // Keep the term within the product limits
    if (termMonths.intValue < limits.minTermMonths) {
        termMonths.intValue = limits.minTermMonths
    } else if (termMonths.intValue > limits.maxTermMonths) {
        termMonths.intValue = limits.maxTermMonths
    }
}

/**
 * Value form of adjustCreditCalculator for the calculator's tab-switch effect: the adjusted
 * initial payment and term are handed back through the callbacks.
 */
internal fun CreditCalculatorComponentEffect(
    calculator: CreditCalculator,
    product: CreditProduct,
    limits: CreditLimits,
    reCalculate: Boolean,
    actualCarPrice: Double,
    initialPayment: Double,
    onInitialPaymentChanged: (Double) -> Unit,
    termMonths: Int,
    onTermMonthsChanged: (Int) -> Unit,
) {
    // These states are local copies that nothing else observes, so the callbacks are the only way
    // results leave.
    val initialPaymentState = mutableDoubleStateOf(initialPayment)
    val termMonthsState = mutableIntStateOf(termMonths)
    adjustCreditCalculator(
        calculator, product, limits, mutableStateOf(reCalculate), mutableStateOf(actualCarPrice),
        initialPaymentState, termMonthsState
    )
    // Both callbacks fire on every call, even when neither value changed.
    onInitialPaymentChanged(initialPaymentState.doubleValue)
    onTermMonthsChanged(termMonthsState.intValue)
}
