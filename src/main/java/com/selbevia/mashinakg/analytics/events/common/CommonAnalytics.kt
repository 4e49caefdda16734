package com.selbevia.mashinakg.analytics.events.common

import com.selbevia.mashinakg.analytics.AnalyticsService
import com.selbevia.mashinakg.analytics.events.EntryPoints
import com.selbevia.mashinakg.analytics.events.FilteredSearchClickEvent
import com.selbevia.mashinakg.analytics.events.FilteredSearchViewEvent
import com.selbevia.mashinakg.analytics.events.ListingRecommendedClickEvent
import com.selbevia.mashinakg.analytics.events.ListingSimilarCarsClickEvent
import com.selbevia.mashinakg.analytics.events.ListingViewEvent
import com.selbevia.mashinakg.analytics.events.MainPageViewEvent

/**
 * Events are forwarded as given. regUser arrives here already as an Int 0 or 1, while
 * CreditAutoAnalytics takes a Boolean and converts it.
 */
class CommonAnalytics {
    /**
     * Each instance creates its own AnalyticsService.
     */
    private val analyticsService = AnalyticsService()

    /**
     * Отправляет событие "Просмотр главного экрана".
     *
     * @param regUser факт принадлежности пользователя (0 - анонимный пользователь, 1 - авторизованный пользователь).
     * @param userId идентификатор пользователя (если пользователь не авторизован, то значение null).
     */
    fun sendMainPageViewEvent(
        regUser: Int,
        userId: Int?,
    ) {
        // regUser and userId are not checked against each other, so a regUser of 1 with a null
        // userId is logged as is.
        analyticsService.logEvent(
            MainPageViewEvent(
                regUser = regUser,
                userId = userId
            )
        )
    }

    /**
     * Отправляет событие "Переход на экран фильтрованного поиска".
     *
     * @param typeId идентификатор типа фильтрованного поиска.
     * @param regUser факт принадлежности пользователя (0 - анонимный пользователь, 1 - авторизованный пользователь).
     * @param userId идентификатор пользователя (если пользователь не авторизован, то значение null).
     */
    fun sendFilteredSearchViewEvent(
        typeId: Int,
        regUser: Int,
        userId: Int?,
    ) {
        analyticsService.logEvent(
            FilteredSearchViewEvent(
                typeId = typeId,
                regUser = regUser,
                userId = userId
            )
        )
    }

    /**
     * Отправляет событие "Нажатие на кнопку для перехода на экран фильтрованного поиска".
     *
     * @param typeId идентификатор типа фильтрованного поиска.
     * @param regUser факт принадлежности пользователя (0 - анонимный пользователь, 1 - авторизованный пользователь).
     * @param userId идентификатор пользователя (если пользователь не авторизован, то значение null).
     */
    fun sendFilteredSearchClickEvent(
        typeId: Int,
        regUser: Int,
        userId: Int?,
    ) {
        analyticsService.logEvent(
            FilteredSearchClickEvent(
                typeId = typeId,
                regUser = regUser,
                userId = userId
            )
        )
    }

    /**
     * Отправляет событие "Просмотр листинга".
     *
     * @param listingId идентификатор листинга.
     * @param entryPoint точка входа, откуда был произведен переход на страницу отдельного листинга (передаётся как имя в нижнем регистре).
     * @param regUser факт принадлежности пользователя (0 - анонимный пользователь, 1 - авторизованный пользователь).
     * @param userId идентификатор пользователя (если пользователь не авторизован, то значение null).
     */
    fun sendListingViewEvent(
        listingId: Int,
        entryPoint: EntryPoints,
        regUser: Int,
        userId: Int?,
    ) {
        // The enum name is sent lowercased, so a constant FOO_BAR becomes "foo_bar" and renaming a
        // constant changes the logged value. Kotlin's lowercase() uses the invariant locale, so
        // the result does not depend on the device language.
        val entryPointName = entryPoint.name.lowercase()
        analyticsService.logEvent(
            ListingViewEvent(
                listingId = listingId,
                entryPoint = entryPointName,
                regUser = regUser,
                userId = userId
            )
        )
    }

    /**
     * Отправляет событие "Клик на карусель похожих автомобилей".
     *
     * @param listingId идентификатор листинга, внутри которого происходит переход на другой листинг.
     * @param clickListingId идентификатор листинга, на который был произведен клик.
     * @param regUser факт принадлежности пользователя (0 - анонимный пользователь, 1 - авторизованный пользователь).
     * @param userId идентификатор пользователя (если пользователь не авторизован, то значение null).
     */
    fun sendListingSimilarCarsClickEvent(
        listingId: Int,
        clickListingId: Int,
        regUser: Int,
        userId: Int?,
    ) {
        // This carries the same fields as the recommended-listing click below. Only the event
        // class tells the two carousels apart.
        analyticsService.logEvent(
            ListingSimilarCarsClickEvent(
                listingId = listingId,
                clickListingId = clickListingId,
                regUser = regUser,
                userId = userId
            )
        )
    }

    /**
     * Отправляет событие "Клик на карусель рекомендованного листинга".
     *
     * @param listingId идентификатор листинга, внутри которого происходит переход на другой листинг.
     * @param clickListingId идентификатор листинга, на который был произведен клик.
     * @param regUser факт принадлежности пользователя (0 - анонимный пользователь, 1 - авторизованный пользователь).
     * @param userId идентификатор пользователя (если пользователь не авторизован, то значение null).
     */
    fun sendListingRecommendedClickEvent(
        listingId: Int,
        clickListingId: Int,
        regUser: Int,
        userId: Int?,
    ) {
        // clickListingId is the tapped listing, and listingId is the page it was tapped from.
        // Swapping them still compiles.
        analyticsService.logEvent(
            ListingRecommendedClickEvent(
                listingId = listingId,
                clickListingId = clickListingId,
                regUser = regUser,
                userId = userId
            )
        )
    }
}
