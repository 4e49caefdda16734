/*
 * Submits a credit application. createCreditApplication builds a JSON body from the loan figures
 * by string interpolation, adds an idempotency key and a bearer token, and posts it to
 * "applications" through ApiRestClient. The reply is parsed as CreateCreditApplicationResponse,
 * but the caller only learns success through onSuccess, or failure through errorHandler.
 */
package com.selbevia.mashinakg.ads.presentation.model

import android.content.Context
import com.selbevia.mashinakg.network.ApiRestClient
import com.selbevia.mashinakg.network.ResponseHandler
import com.google.gson.reflect.TypeToken
import cz.msebera.android.httpclient.Header
import cz.msebera.android.httpclient.message.BasicHeader
import java.util.UUID

fun createCreditApplication(
    context: Context,
    accessToken: String,
    requestAmount: Double,
    downPayment: Double,
    propertyValue: Double,
    termMonths: Int,
    productCode: String,
    id: Long,
    creditType: CreditType,
    requestRate: Double,
    uuid: UUID,
    isOverwrite: Boolean,
    onSuccess: () -> Unit,
    onFailure: (String?) -> Unit
) {
    // request_rate is sent quoted as a JSON string, while the other figures are bare numbers.
    // credit_type is the enum constant name in lower case. Doubles use Kotlin's toString, so
    // 10000000.0 is written as 1.0E7.
    val requestBody = """
        {
          "request_amount": $requestAmount,
          "down_payment": $downPayment,
          "property_value": $propertyValue,
          "term_months": $termMonths,
          "mbank_credit_product_id": $id,
          "credit_type": "${creditType.name.lowercase()}",
          "request_rate": "$requestRate",
          "product_code": "$productCode",
          "is_override": $isOverwrite
        }
    """.trimIndent()

    // Calling again with the same uuid sends the same idempotency key.
    val headers = arrayOf<Header>(
        BasicHeader("X-Idempotency-Key", uuid.toString()),
        BasicHeader("Authorization", "Bearer $accessToken")
    )
    ApiRestClient.postContext(
        true,
        false,
        headers,
        context,
        "applications",
        requestBody,
        ResponseHandler<CreateCreditApplicationResponse>(
            object : TypeToken<CreateCreditApplicationResponse>() {}.type,
            {
                onSuccess()
            },
            {
                errorHandler(it, onFailure)
            }
        )
    )
}

/**
 * Passes the code to onFailure unchanged, null included.
 */
fun errorHandler(code: String?, onFailure: (String?) -> Unit) {
    when (code) {
        "42901" -> onFailure("42901")
        "40002" -> onFailure("40002")
        "40008" -> onFailure("40008")
        "40903" -> onFailure("40903")
        else -> onFailure(code)
    }
}
