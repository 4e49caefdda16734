/*
 * Adds reg_user to the base Event map for main_page_view; Kotlin map plus lets this key override a
 * base one.
 */
package com.selbevia.mashinakg.analytics.events

data class MainPageViewEvent(
    val regUser: Int,
    override val userId: Int?
) : Event(EVENT_NAME, userId = userId) {
    override fun toMap(): Map<String, Any?> {
        return super.toMap() + mapOf(
            "reg_user" to this.regUser
        )
    }

    companion object {
        private const val EVENT_NAME = "main_page_view"
    }
}
