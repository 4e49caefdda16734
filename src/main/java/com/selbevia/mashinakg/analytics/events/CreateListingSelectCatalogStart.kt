/*
 * Records the start of the catalog step, adding only the type id to the base event parameters.
 */
package com.selbevia.mashinakg.analytics.events

data class CreateListingSelectCatalogStart(
    override val userId: Int,
    val typeId: Int
) : Event("create_listing_select_catalog_start", userId = userId) {

    override fun toMap(): Map<String, Any?> {
        return super.toMap() + mapOf(
            Pair("type_id", typeId)
        )
    }
}
