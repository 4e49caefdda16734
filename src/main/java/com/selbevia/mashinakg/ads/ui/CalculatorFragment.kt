/*
 * Fetches the bank's credit conditions for a product slug and, when both a murabaha and a regular
 * credit product come back, shows the credit calculator in the calculator ComposeView.
 * calculatorFragment gives getCreditInfo a result callback; getCreditInfo sends a GET request,
 * sorts the returned products by type and passes the pair back, while failures go to
 * onFailureCallback.
 */
package com.selbevia.mashinakg.ads.ui

import android.view.View
import androidx.compose.ui.platform.ComposeView
import com.selbevia.mashinakg.R
import com.selbevia.mashinakg.ads.data.Bank
import com.selbevia.mashinakg.ads.data.CreditProduct
import com.selbevia.mashinakg.ads.presentation.model.CreditType
import com.selbevia.mashinakg.ads.utils.formatDouble
import com.selbevia.mashinakg.network.ApiRestClient
import com.selbevia.mashinakg.network.ResponseHandler
import com.google.gson.reflect.TypeToken
import java.util.Locale

fun calculatorFragment(
    parentView: View,
    carPrice: String,
    slug: String,
    onApplyClick: (Double, Double, Double, Double, Int, Int, CreditType, Double) -> Unit,
    onFailureCallback: (String) -> Unit
) {
    // The lookup happens before the request, so parentView must already contain this view.
    val calculator = parentView.findViewById<ComposeView>(R.id.calculator)

    getCreditInfo(
        slug = slug,
        resultCallback = { creditProducts: CreditProducts ->
            // The calculator is only shown when both product kinds are available
            if (creditProducts.murabahaProduct != null && creditProducts.creditProduct != null) {
                calculator.setContent {
                    CreditCalculatorComponent(
                        carPrice.formatDouble(),
                        creditProducts.creditProduct,
                        creditProducts.murabahaProduct,
                        onApplyClick
                    )
                }
            }
        },
        onFailureCallback = onFailureCallback
    )
}

private fun getCreditInfo(
    slug: String,
    resultCallback: (CreditProducts) -> Unit,
    onFailureCallback: (String) -> Unit,
) {
    ApiRestClient.get(
        true,
        false,
        "calculator/product_conditions?bank_type=mbank&product_code=$slug",
        null,
        ResponseHandler(
            object : TypeToken<Bank>() {}.type,
            { bank: Bank? ->
                var murabahaProduct: CreditProduct? = null
                var creditProduct: CreditProduct? = null

                // A null bank or product list leaves both products null, so the calculator stays
                // hidden.
                bank?.credit_products?.forEach {
                    // Locale.ROOT keeps matching independent of the device language, so "credit"
                    // and "Credit" both match "CREDIT"; other types are ignored.
                    when (it.credit_type.uppercase(Locale.ROOT)) {
                        "MURABAH" -> {
                            // If several products share a type, the last one in the list wins.
                            murabahaProduct = it
                        }
                        "CREDIT" -> {
                            creditProduct = it
                        }
                    }
                }

                // This runs on every successful response, even when one or both products are null.
                resultCallback(CreditProducts(murabahaProduct, creditProduct))
            },
            onFailureCallback

        )
    )
}
