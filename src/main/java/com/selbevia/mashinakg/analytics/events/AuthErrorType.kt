package com.selbevia.mashinakg.analytics.events

/**
 * toMap sends these as lowercased names under error_type, so renaming a constant changes the
 * reported value.
 */
enum class AuthErrorType {
    WRONG_NUMBER, // Неверный номер
    SMS_LIMIT, // Лимит отправки смс
    VALIDATE_SMS_ERROR, // Ошибка валидации СМС
    SMS_NOT_SENT, // СМС не отправлена
    RESPONSE_ERROR, // Ошибка ответа от апи
    WRONG_CREDENTIALS, // Неверный логин или пароль
    RESET_PASSWORD_ERROR, // Ошибка сброса пароля
    REGISTER_ERROR, // Ошибка в регистраци
    VALIDATE_PASSWORD_ERROR, // Ошибка валидации пароля
    JSON_PARSE_ERROR, // Ошибка парсинга json
    UNKNOWN_ERROR // Неизвестная ошибка
}
