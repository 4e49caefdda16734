/*
 * Pairs the murabaha and regular credit products; either may be null.
 */
package com.selbevia.mashinakg.ads.ui

import com.selbevia.mashinakg.ads.data.CreditProduct

data class CreditProducts(
    val murabahaProduct: CreditProduct?,
    val creditProduct: CreditProduct?
)
