package com.selbevia.mashinakg.analytics.events.cashout_biz

import com.selbevia.mashinakg.analytics.AnalyticsService
import com.selbevia.mashinakg.analytics.events.CashoutBizCallClick
import com.selbevia.mashinakg.analytics.events.CashoutBizCompleted
import com.selbevia.mashinakg.analytics.events.CashoutBizPay
import com.selbevia.mashinakg.analytics.events.CashoutBizStart
import com.selbevia.mashinakg.analytics.events.CompletionStatus

/**
 * Класс обеспечивает взаимодействие между приложением
 * и сервисом аналитики.
 * Он инкапсулирует логику отправки конкретных
 * событий, связанных с процессом продажи через бизнес-точку
 * (cash out Для бизенса).
 */
class CashoutBizAnalytics {

    /**
     * Each instance builds its own AnalyticsService, and every event from this class goes through
     * it.
     */
    private val analyticsService = AnalyticsService()

    /**
     * Вызывается при переходе на экран Cashout Для бизнеса
     * @param userId — идентификатор пользователя, если зарегистрировался, null в противном случае.
     * @param dealerActive — флаг, указывающий, авторизован ли диллер в приложении.
     */
    fun sendCashoutBizStartEvent(userId: Int?, dealerActive: Boolean) {
        // userId may be null here for an unregistered user, unlike the call-click and pay events,
        // which require a non-null id.
        analyticsService.logEvent(CashoutBizStart(userId, dealerActive))
    }

    /**
     * Вызывается при нажатии кнопки "Позвонить" при продаже
     * через бизнес-точку (cashout фил для бизнеса)
     * @param userId — идентификатор пользователя.
     * @param dealerActive — флаг, указывающий, авторизован ли диллер в приложении.
     */
    fun sendCashoutBizCallClickEvent(userId: Int, dealerActive: Boolean) {
        // The call-click event takes a non-null userId, so the caller must already have the user
        // resolved.
        analyticsService.logEvent(CashoutBizCallClick(userId, dealerActive))
    }

    /**
     * Вызывается при нажатии кнопки "Pay" при продаже
     * через бизнес-точку (cashout для бизнеса)
     * @param userId — идентификатор пользователя.
     * @param dealerActive — флаг, указывающий, авторизован ли диллер в приложении.
     * @param productId — идентификатор продукта, за который производится оплата.
     * @param productNew — флаг обновления продукта, если обновилось, то true, если создался, то false.
     * @param productOption — опция продукта.
     * @param amount — сумма, необходимая для продажи машины через бизнес-точку.
     */
    fun sendCashoutBizPayEvent(
        userId: Int,
        dealerActive: Boolean,
        productId: Int,
        productNew: Boolean,
        productOption: String,
        amount: Int
    ) {
        // Arguments are positional, so their order must match the CashoutBizPay constructor.
        // Swapping productId and amount (both Int) or dealerActive and productNew (both Boolean)
        // would still compile.
        analyticsService.logEvent(
            CashoutBizPay(
                userId,
                dealerActive,
                productId,
                productNew,
                productOption,
                amount
            )
        )

    }

    /**
     * Отправка события завершения создания бизнес-точки Cashout для продажи
     *
     * @param userId - идентификатор пользователя в случае регистрации, или null в противном случае
     * @param dealerActive - был ли авторизован дилер в приложении
     * @param productId - уникальный идентификатор продукта. Пустой в случае неудачи создания продукта
     * @param productNew  - является ли продукт новым (true), либо обновлением (false). Пустой в случае неудачи создания продукта
     * @param productOption - опция, к которой привязан продукт. Пустой в случае неудачи когда он не пришел на экран для выбора цены продажи
     * @param amount - сумма продажи с учетом опции. Пустой в случае неудачи когда он не пришел на экран для выбора цены продажи
     * @param completionStatus - итоговый статус завершения
     * @param hasError - был ли возвращен пользователь на экран ошибки
     * @param errorType - тип ошибки
     * @param errorApiCode - код ошибки, возвращенный из API
     * @param errorApiDesc - описание ошибки, возвращенное из API
     */
    fun sendCashoutBizCompletedEvent(
        userId: Int?,
        dealerActive: Boolean,
        productId: Int? = null,
        productNew: Boolean? = null,
        productOption: String? = null,
        amount: Int? = null,
        completionStatus: CompletionStatus,
        hasError: Boolean,
        errorType: CashoutBizErrorType? = null,
        errorApiCode: Int? = null,
        errorApiDesc: String? = null
    ) {

        // Named arguments make the order here independent of the constructor. The product and
        // error fields default to null, so a failure report can omit whatever the flow never
        // reached.
        analyticsService.logEvent(
            CashoutBizCompleted(
                userId = userId,
                dealerActive = dealerActive,
                completionStatus = completionStatus,
                productId = productId,
                productNew = productNew,
                productOption = productOption,
                amount = amount,
                hasError = hasError,
                errorType = errorType,
                errorApiCode = errorApiCode,
                errorApiDesc = errorApiDesc
            )
        )
    }

}
