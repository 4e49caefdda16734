/*
 * Computes loan payments and input limits from a credit product's nested conditions. calculate
 * asks findAnnualRate for a rate, which walks three levels. First findApplicableCondition picks a
 * condition by loan amount. Then a down-payment band is picked by percentage, then a term band by
 * months. The chosen rate feeds an annuity formula. getLimits collects bounds from the matching
 * condition and from all conditions together, and calls minInitialPayments for the lowest workable
 * down payment. The class keeps no state between calls.
 */
package com.selbevia.mashinakg.ads.presentation.model

import com.selbevia.mashinakg.ads.data.CreditProduct
import com.selbevia.mashinakg.ads.data.ProductCondition
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

class CreditCalculator() {

    // Калькулятор платежа
    fun calculate(
        creditProduct: CreditProduct,
        initialPayment: Double,
        termMonths: Int,
        carPrice: Double
    ): CreditCalculationResult {
        // Zero or negative when the down payment covers the whole price.
        val loanAmount = carPrice - initialPayment
        // The annuity formula needs a non-zero monthlyRate. A zero rate splits the loan evenly
        // over the term.
        val (annualRate, monthlyRate, termId) = findAnnualRate(creditProduct, loanAmount, initialPayment, termMonths, carPrice)

        // Also keeps termMonths of 0 out of the divisions below.
        val monthlyPayment = if (loanAmount <= 0 || termMonths <= 0) 0.0 else {
            // The formula treats monthlyRate as a monthly fraction. For example, with 100000 at
            // 0.01 over 12 months, (1.01)^12 ≈ 1.126825, so the payment is 1000 × 1.126825 /
            // 0.126825 ≈ 8884.88.
            val annuity = if (monthlyRate == 0.0) loanAmount / termMonths else
                loanAmount * monthlyRate * (1 + monthlyRate).pow(termMonths) / ((1 + monthlyRate).pow(termMonths) - 1)
            BigDecimal(annuity).setScale(2, RoundingMode.HALF_EVEN).toDouble()
        }

        // Uses the rounded payment. In the example above, 12 × 8884.88 − 100000 = 6618.56.
        val overpayment =
            BigDecimal(termMonths * monthlyPayment - loanAmount).setScale(2, RoundingMode.HALF_EVEN).toDouble()

        return CreditCalculationResult(
            termId = termId,
            loanAmount = loanAmount,
            monthlyPayment = monthlyPayment,
            overpayment = overpayment,
            annualRate = annualRate
        )
    }

    // Вспомогательные функции
    private fun findApplicableCondition(loanAmount: Double, creditProduct: CreditProduct): ProductCondition {
        // Takes the first condition whose inclusive range holds the amount, in list order, so a
        // boundary amount goes to the earlier one. With no match it uses the last condition.
        // last() throws on an empty list.
        return creditProduct.product_conditions.find { condition ->
            val min = condition.min_financing_amount.toDouble()
            val max = condition.max_financing_amount.toDouble()
            min <= loanAmount && max >= loanAmount
        } ?: creditProduct.product_conditions.last()
    }

    /**
     * The Triple order (annual rate, monthly rate, mbank_id) must match the destructuring in
     * calculate.
     */
    private fun findAnnualRate(
        creditProduct: CreditProduct,
        loanAmount: Double,
        initialPayment: Double,
        termMonths: Int,
        carPrice: Double
    ): Triple<Double, Double, Int> {
        val condition = findApplicableCondition(loanAmount, creditProduct)
        // For example, 300000 down on 1000000 gives 30.0. A carPrice of 0 gives NaN or Infinity,
        // so no band matches and the first band is used.
        val initialPaymentPercent = initialPayment / carPrice * 100
        // Unmatched down payments fall back to the first band, whereas unmatched loan amounts fall
        // back to the last condition.
        val downPayment = condition.down_payments.find { downPayment ->
            val min = downPayment.min_down_payment.toDouble()
            val max = downPayment.max_down_payment.toDouble()
            min <= initialPaymentPercent && max >= initialPaymentPercent
        } ?: condition.down_payments.first()

        val term = downPayment.terms.find { term ->
            term.min_term_months <= termMonths && term.max_term_months >= termMonths
        } ?: downPayment.terms.first()

        return Triple(term.annual_interest_rate.toDouble(), term.monthly_interest_rate.toDouble(), term.mbank_id)
    }

    fun getLimits(carPrice: Double, initialPayment: Double, creditProduct: CreditProduct): CreditLimits {
        val loanAmount = carPrice - initialPayment

        val applicableCondition = findApplicableCondition(loanAmount, creditProduct)

        // Bounds span every condition. maxOf and minOf throw on an empty list.
        val maxCreditAmount = creditProduct.product_conditions.maxOf { it.max_financing_amount.toDouble() }
        val minCreditAmount = creditProduct.product_conditions.minOf { it.min_financing_amount.toDouble() }
        // If the loan exceeds the largest financing amount, the required down share is the part
        // that brings it back to that maximum. For example, a price of 2000000 with a 1500000 cap
        // needs 25%, unless the group minimum is higher.
        val minDownPercent =
            if (loanAmount > maxCreditAmount)
                Math.max(
                    (100 * (carPrice - maxCreditAmount)) / carPrice,
                    applicableCondition.min_group_down_payment.toDouble()
                )
            else
                applicableCondition.min_group_down_payment.toDouble()

        // The down share that leaves exactly the smallest loan. A price of 1000000 with a 200000
        // minimum gives 80%. It is returned as minDownPercentGroup.
        val minInitialPercent = (100 * (carPrice - minCreditAmount)) / carPrice
        val minGroupDownPercent = creditProduct.product_conditions.minOf { it.min_group_down_payment.toDouble() }
        val maxGroupDownPercent = creditProduct.product_conditions.maxOf { it.max_group_down_payment.toDouble() }
        // For a group share of 20 and a minimum of 200000, this gives 20 × 200000 / 80 = 50000. At
        // 100 it becomes Infinity, which roundToInt turns into Int.MAX_VALUE.
        val minGroupCreditAmount = minGroupDownPercent * minCreditAmount / (100 - minGroupDownPercent)

        // Rounds up to whole units so the shown minimum never falls below the exact share.
        val minDownPayment = ceil(carPrice * minDownPercent / 100).toInt()
        val minDownPaymentGroup = ceil(carPrice * minInitialPercent / 100).toInt()

        // These simple limits come only from the condition matched to the current loan amount.
        val minSimpleTermMonths = applicableCondition.min_group_term_months
        val maxSimpleTermMonths = applicableCondition.max_group_term_months

        val minSimpleCreditAmount = ceil(applicableCondition.min_financing_amount.toDouble()).roundToInt()
        val maxSimpleCreditAmount = ceil(applicableCondition.max_financing_amount.toDouble()).roundToInt()

        val minCreditAmountInt = ceil(minCreditAmount).roundToInt()
        val maxCreditAmountInt = ceil(maxCreditAmount).roundToInt()

        val minGroupCreditAmountInt = ceil(minGroupCreditAmount).roundToInt()
        val maxGroupCreditAmount =
            ceil((maxGroupDownPercent * maxCreditAmount) / (100 - maxGroupDownPercent)).roundToInt()

        val allMinCreditAmount = ceil(minCreditAmount + minGroupCreditAmount).roundToInt()

        val minInitialPayments = ceil(minInitialPayments(carPrice, creditProduct)).toInt()

        return CreditLimits(
            minDownPayment = minDownPayment,
            minDownPaymentGroup = minDownPaymentGroup,
            minSimpleTermMonths = minSimpleTermMonths,
            maxSimpleTermMonths = maxSimpleTermMonths,
            minSimpleCreditAmount = minSimpleCreditAmount,
            maxSimpleCreditAmount = maxSimpleCreditAmount,
            minDownPercent = minDownPercent,
            minDownPercentGroup = minInitialPercent,
            minCreditAmount = minCreditAmountInt,
            maxCreditAmount = maxCreditAmountInt,
            minGroupCreditAmount = minGroupCreditAmountInt,
            maxGroupCreditAmount = maxGroupCreditAmount,
            allMinCreditAmount = allMinCreditAmount,
            minInitialPayment = minInitialPayments
        )
    }

    fun minInitialPayments(carPrice: Double, creditProduct: CreditProduct): Double {
        // For each condition that can apply, it finds the lowest down payment that keeps the loan
        // inside the condition's range and meets its group share. The smallest such value wins.
        return creditProduct.product_conditions.sortedBy { it.min_financing_amount.toDouble() }.mapNotNull { condition ->
            val minCreditAmount = condition.min_financing_amount.toDouble()
            val maxCreditAmount = condition.max_financing_amount.toDouble()

            if (carPrice < minCreditAmount) {
                // не удолетворяет по минимальной сумме
                return@mapNotNull null
            }

            // For example, with a price of 1000000, a range of 100000–800000 and a 15% group
            // share, the minimum is max(200000, 150000) = 200000. The maximum is 900000.
            val maxInitialPayment = carPrice - minCreditAmount
            val minCreditInitialPayment = carPrice - maxCreditAmount
            val minGroupInitialPayment = carPrice * condition.min_group_down_payment.toDouble() / 100
            val minInitialPayment = max(0.0, max(minCreditInitialPayment, minGroupInitialPayment))
            // The middle term evaluates to maxInitialPayment, apart from floating rounding. A
            // condition is kept only when its minimum down payment does not exceed its maximum.
            if (!(minInitialPayment <= min(maxInitialPayment, min(100 * maxInitialPayment / carPrice * carPrice / 100.0, carPrice)))) {
                // не подходит под минимаольный первоначальный
                return@mapNotNull null
            }

            minInitialPayment
        }.let {
            // When no condition qualifies, the whole car price is returned as the down payment.
            if (it.isNotEmpty()) {
                ceil(it.min())
            } else {
                ceil(carPrice)
            }
        }
    }
}
