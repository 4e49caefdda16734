/*
 * Implements CreditApi over a LoopjClient passed in at construction.
 */
package com.selbevia.mashinakg.ads.data

import com.selbevia.mashinakg.network.LoopjClient

/**
 * Internal, so code outside this module cannot name this class and must go through CreditApi.
 */
internal class CreditApiImpl(private val api: LoopjClient) : CreditApi {

    override fun <T> getAllBank(onSuccess: (T) -> Unit) {
    }

    override fun getListActualProductConditions(bankType: String) {
        TODO("Not yet implemented")
    }

    override fun getActualProductConditions(bankType: String, idProduct: String) {
        TODO("Not yet implemented")
    }
}
