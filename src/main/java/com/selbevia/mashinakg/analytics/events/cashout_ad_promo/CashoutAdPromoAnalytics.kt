package com.selbevia.mashinakg.analytics.events.cashout_ad_promo

import com.selbevia.mashinakg.analytics.AnalyticsService
import com.selbevia.mashinakg.analytics.events.CashoutAdAddBalanceClick
import com.selbevia.mashinakg.analytics.events.CashoutAdPromoCompleted
import com.selbevia.mashinakg.analytics.events.CashoutAdPromoPay
import com.selbevia.mashinakg.analytics.events.CashoutAdPromoStart
import com.selbevia.mashinakg.analytics.events.CompletionStatus

/**
 * Every send method logs only when productId belongs to ProductTypeId. Unknown ids are dropped
 * silently, with no error and no fallback event.
 */
class CashoutAdPromoAnalytics {

    /**
     * Each instance creates its own AnalyticsService instead of sharing one.
     */
    private val analyticsService = AnalyticsService()

    /**
     * Отправляет событие начала продвижения продукта (объявления).
     *
     * Отправляет только сведения о существующем продукте (включено поле productId в большом списке
     * переданных полей).
     *
     * Продукты определены в [ProductTypeId].
     *
     * @param userId идентификатор авторизованного пользователя на стороне сервера.
     * @param productId идентификатор продукта (в системе), который опубликовывается (продвигается).
     * @param listingId идентификатор листинга, в контексте которого продукт продвигается.
     * @param currentBalance текущий баланс (на момент отправки события) пользователя.
     */
    fun sendCashoutAdPromoStartEvent(
        userId: Int,
        productId: Int,
        listingId: Int,
        currentBalance: Double,
    ) {
        // Проверка существования продукта со значением поля productId
        if (ProductTypeId.isValidProductId(productId)) {
            // Only known ids get past the check above. For example, 9 (TO_TOP) is logged, while 5
            // is dropped and the caller is never told. The arguments are positional, so their
            // order must match the CashoutAdPromoStart constructor. Swapping userId and listingId,
            // which are both Int, would still compile.
            analyticsService.logEvent(
                CashoutAdPromoStart(
                    userId,
                    productId,
                    listingId,
                    currentBalance,
                )
            )
        }

    }

    /**
     * Отправляет событие нажатия на кнопку пополнения баланса для оплаты
     * продвижения (продукта опубликовывания).
     *
     * Отправляет только сведения о существующем продукте (включено поле productId в большом списке
     * переданных полей).
     *
     * Продукты определены в [ProductTypeId].
     *
     * @param userId идентификатор авторизованного пользователя на стороне сервера.
     * @param productId идентификатор продукта (в системе), который опубликовывается (продвигается).
     * @param listingId идентификатор листинга, в контексте которого продукт продвигается.
     * @param currentBalance текущий баланс (на момент отправки события) пользователя.
     */
    fun sendCashoutAdAddBalanceClickEvent(
        userId: Int,
        productId: Int,
        listingId: Int,
        currentBalance: Double,
    ) {
        // Проверка существования продукта со значением поля productId
        if (ProductTypeId.isValidProductId(productId)) {
            // This uses the same product filter as the start event. The arguments are positional,
            // so the order userId, productId, listingId, currentBalance must match
            // CashoutAdAddBalanceClick.
            analyticsService.logEvent(
                CashoutAdAddBalanceClick(
                    userId,
                    productId,
                    listingId,
                    currentBalance,
                )
            )
        }

    }

    /**
     * Отправляет событие нажатия на кнопку оплаты продвижения, а также значения всех переданных полей.
     *
     * Отправляет только сведения о существующем продукте (включено поле productId в большом списке
     * переданных полей).
     *
     * Продукты определены в [ProductTypeId].
     *
     * @param userId идентификатор авторизованного пользователя на стороне сервера.
     * @param productId идентификатор продукта (в системе), который опубликовывается (продвигается).
     * @param listingId идентификатор листинга, в контексте которого продукт продвигается.
     * @param currentBalance текущий баланс (на момент отправки события) пользователя.
     * @param productOption выбранная пользователем опция продвижения (пример: 1 день, 2 недели).
     * @param amount стоимость выбранной пользователем опции продвижения.
     */
    fun sendCashoutAdPromoPayEvent(
        userId: Int,
        productId: Int,
        listingId: Int,
        currentBalance: Double,
        productOption: String,
        amount: Int,
    ) {
        // Проверка существования продукта со значением поля productId
        if (ProductTypeId.isValidProductId(productId)) {
            // The arguments are positional here as well. productOption is passed as given, and
            // amount stays an Int while currentBalance stays a Double. Nothing converts or rounds
            // them.
            analyticsService.logEvent(
                CashoutAdPromoPay(
                    userId,
                    productId,
                    listingId,
                    currentBalance,
                    productOption,
                    amount,
                )
            )
        }

    }

    /**
     * Отправляет событие о завершении процесса оплаты продвижения, а именно при ошибке или успешности оплаты.
     *
     * Отправляет только сведения о существующем продукте (включено поле productId в большом списке
     * переданных полей).
     *
     * Продукты определены в [ProductTypeId].
     *
     * @param userId идентификатор авторизованного пользователя на стороне сервера.
     * @param productId идентификатор продукта (в системе), который опубликовывается (продвигается).
     * @param listingId идентификатор листинга, в контексте которого продукт продвигается.
     * @param currentBalance текущий баланс (на момент отправки события) пользователя.
     * @param completionStatus статус попытки оплаты продвижения.
     * @param productOption выбранная пользователем опция продвижения (пример: 1 день, 2 недели).
     * @param amount стоимость выбранной пользователем опции продвижения.
     * @param hasError признак возникновения ошибки.
     * @param errorType Конкретный тип ошибки (если таковая возникает).
     * @param errorApiCode Код ошибки с сервера.
     * @param [errorApiDesc] Текст ошибки, возвращённый сервером.
     */
    fun sendCashoutAdPromoCompletedEvent(
        userId: Int,
        productId: Int,
        listingId: Int,
        currentBalance: Double,
        completionStatus: CompletionStatus,
        productOption: String? = null,
        amount: Int? = null,

        hasError: Boolean,
        errorType: CashoutAdPromoErrorType? = null,
        errorApiCode: Int? = null,
        errorApiDesc: String? = null,
    ) {
        // Проверка существования продукта со значением поля productId
        if (ProductTypeId.isValidProductId(productId)) {
            // Named arguments keep the nullable fields matched by name, so an omitted
            // productOption, amount or error field reaches the event as null. hasError has no
            // default but follows defaulted parameters, so a caller that skips productOption or
            // amount must pass it by name. completionStatus is passed as the enum itself, not as a
            // lowercased name like the credit events use.
            analyticsService.logEvent(
                CashoutAdPromoCompleted(
                    userId = userId,
                    productId = productId,
                    listingId = listingId,
                    currentBalance = currentBalance,
                    completionStatus = completionStatus,
                    productOption = productOption,
                    amount = amount,
                    hasError = hasError,
                    errorType = errorType,
                    errorApiCode = errorApiCode,
                    errorApiDesc = errorApiDesc,
                )
            )
        }

    }
}
