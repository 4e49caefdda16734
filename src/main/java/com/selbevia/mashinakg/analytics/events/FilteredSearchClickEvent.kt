/*
 * Records a filtered_search_click analytics event, adding type_id and reg_user to the shared Event
 * keys through toMap.
 */
package com.selbevia.mashinakg.analytics.events

data class FilteredSearchClickEvent(
    val typeId: Int,
    val regUser: Int,
    override val userId: Int?,
) : Event("filtered_search_click", userId = userId) {
    override fun toMap(): Map<String, Any?> = super.toMap() + mapOf(
        "type_id" to typeId,
        "reg_user" to regUser,
    )
}
