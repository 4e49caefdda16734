package com.selbevia.mashinakg.analytics.events.cashout_biz

/**
 * Класс для определения ошибок, возникших
 * в процессе создания продукта продажи через бизнес-точку
 */
enum class CashoutBizErrorType {
    // Недостаточно денег на балансе
    NOT_ENOUGH_MONEY_ERROR,
    // Ошибка парсера JSON
    JSON_PARSE_ERROR,
    // Ошибка при списании средств
    PAY_ERROR,
    // Ошибка доступа к методу, не зарегистрирован или недостаточно прав
    UNAUTHORIZE_ERROR,
    // не указан номер телефона для создания фиктивного диллера для создания продукта
    EMPTY_PHONE_ERROR,
    // ошибка при создании фиктивной учетной записи диллера
    CREATE_DEALER_ERROR,
    // Прочие ошибки, не предусмотренные логикой
    UNKNOWN_ERROR
}
