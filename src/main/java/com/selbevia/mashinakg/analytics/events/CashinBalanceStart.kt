/*
 * Analytics event that opens a balance top-up and records its entry point under the shared
 * ENTRY_POINT_KEY.
 */
package com.selbevia.mashinakg.analytics.events

data class CashinBalanceStart(
    val entryPoint: String
) : Event(eventName = "cashin_balance_start") {

    override fun toMap(): Map<String, Any?> = super.toMap() + mapOf(
        CashinConst.ENTRY_POINT_KEY to entryPoint
    )

}
