/*
 * Lists the kinds of dialog the app can show, from review and ad publishing to credit and murabaha
 * age errors.
 */
package com.selbevia.mashinakg.utils

enum class DialogType {
    SENT_REVIEW,
    WHERE_VIN_CODE,
    WANT_FAST_SELL,
    PUBLISH_AD,
    EDIT_AD,
    FAILURE_PUBLISH_REPEAT,
    ERROR_PUBLISH,
    ANOTHER_APPLICATION,
    WARNING_COUNTRY,
    LIMIT_APPLICATION,
    CREDIT_ERROR,
    AGE_CREDIT_ERROR,
    AGE_AFTER_CREDIT_ERROR,
    AGE_MURABAHA_ERROR,
    AGE_AFTER_MURABAHA_ERROR
}
