/*
 * Builds a promo-code activation event, passing only a name to Event, whose map adds the code and
 * error details to the base entries.
 */
package com.selbevia.mashinakg.analytics.events

import com.selbevia.mashinakg.analytics.events.cashin.CashinErrorType

import kotlin.collections.plus
import kotlin.collections.mapOf

data class CashinBalanceActivatePromoCode(
    val promoCode: String,
    val hasError: Boolean,
    val errorType: CashinErrorType?,
    val errorApiCode: Int?,
    val errorApiDesc: String?
) : Event("cashin_balance_activate_promocode") {
    override fun toMap(): Map<String, Any?> {
        val data = super.toMap()
        // error_type holds the lowercased CashinErrorType name, or null when errorType is null;
        // the key itself is always present.
        val errorData = mapOf(
            "promo_code" to promoCode,
            "has_error" to hasError,
            "error_type" to errorType?.name?.lowercase(),
            "error_api_code" to errorApiCode,
            "error_api_desc" to errorApiDesc
        )
        return data + errorData
    }
}
