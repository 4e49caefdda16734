package com.selbevia.mashinakg.ads.presentation.model

/**
 * The lowercased name is what the bank proxy receives as credit_type ("murabah" / "credit").
 */
enum class CreditType {
    MURABAH,
    CREDIT
}
