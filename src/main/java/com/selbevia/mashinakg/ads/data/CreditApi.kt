/*
 * Declares three credit lookups; only the bank listing reports a result, via a generic callback.
 */
package com.selbevia.mashinakg.ads.data

interface CreditApi {

    fun <T> getAllBank(onSuccess: (result: T) -> Unit)

    fun getListActualProductConditions(
        bankType: String
    )

    fun getActualProductConditions(
        bankType: String,
        idProduct: String
    )
}
