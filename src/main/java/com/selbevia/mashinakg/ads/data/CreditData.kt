/*
 * Models a credit request and keeps one instance in the shared SharedData slot.
 */
package com.selbevia.mashinakg.ads.data

import com.selbevia.mashinakg.ads.presentation.model.CreditType
import com.selbevia.mashinakg.common.SharedData

data class CreditData(
    val requestAmount: Double,
    val downPayment: Double,
    val propertyValue: Double,
    val termMonths: Int,
    val idProduct: Int,
    val slugProduct: String,
    val id: Int,
    val creditType: CreditType,
    val requestRate: Double
) {
    companion object {
        /**
         * Passing null clears the shared slot.
         */
        fun saveCreditData(creditData: CreditData?) {
            SharedData.creditData = creditData
        }

        /**
         * Reads the slot directly, so writes to SharedData made elsewhere show up here too.
         */
        fun loadCreditData(): CreditData? = SharedData.creditData
    }
}
