/*
 * Keeps the current user and listing for a screen and passes each view or click to CommonAnalytics
 * together with them. Call init first so that userId and regUser are set. Assign listingId before
 * the listing, similar-car and recommended-car events, because those events read it.
 */
package com.selbevia.mashinakg.common

import androidx.lifecycle.ViewModel
import com.selbevia.mashinakg.analytics.events.EntryPoints
import com.selbevia.mashinakg.analytics.events.common.CommonAnalytics

class CommonViewModel: ViewModel() {

    var listingId: Int = 0
    var userId : Int? = null
    var regUser: Int = 0

    private val analytics = CommonAnalytics()

    fun init(userId: Int?) {
        this.userId = userId
        // A null or zero id counts as unregistered, so init(null) and init(0) give 0 and init(42)
        // gives 1.
        regUser = if (userId == null || userId == 0) 0 else 1
    }

    fun showMainPage() {
        analytics.sendMainPageViewEvent(regUser, userId)
    }

    // Показать фильтрованный поиск
    fun showFilteredSearch(typeId: Int) {
        analytics.sendFilteredSearchViewEvent(typeId, regUser, userId)
    }

    // Нажатие из главного тизнего в фильтрованный поиск
    fun clickFilteredSearch(typeId: Int) {
        analytics.sendFilteredSearchClickEvent(typeId, regUser, userId)
    }

    // Экран объявления
    fun showListing(entryPoint: EntryPoints) {
        analytics.sendListingViewEvent(listingId, entryPoint, regUser, userId)
    }

    // Клик на похожее авто
    fun clickSimilarCar(clickListingId: Int) {
        analytics.sendListingSimilarCarsClickEvent(listingId, clickListingId, regUser, userId)
    }

    // Клик на рекомендованное авто
    fun clickRecommendedCar(clickListingId: Int) {
        analytics.sendListingRecommendedClickEvent(listingId, clickListingId, regUser, userId)
    }

}
