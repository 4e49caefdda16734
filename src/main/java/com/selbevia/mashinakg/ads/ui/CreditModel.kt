/*
 * Describes the two credit offers of the ads UI, CREDIT and MURABAH, each with its texts and
 * accent color read from Android resources. Both companion helpers are @Composable, so they run
 * only inside composition. getCreditModels builds and remembers the list, and
 * calculateHeightDescriptionCreditModel passes that list's descriptions to
 * calculateHeightDescription to get one Dp.
 */
package com.selbevia.mashinakg.ads.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import com.selbevia.mashinakg.R
import com.selbevia.mashinakg.ads.presentation.model.CreditType
import com.selbevia.mashinakg.utils.calculateHeightDescription

/**
 * Holds everything one credit offer card shows; contentColor is the accent color of that offer.
 */
data class CreditModel(
    val type: CreditType,
    val name: String,
    val title: String,
    val description: String,
    val termsDescription: String,
    val contentColor: Color,
    val overpriceText: String,
    val creditInterestRateText: String,
    val ofertaText: String,
    val additionText: String
) {
    companion object {
        @Composable
        fun getCreditModels() : List<CreditModel> {
            // Murabaha uses its own brand background color, while the regular credit uses
            // foreground_brand.
            val murabahaColor = colorResource(R.color.brand_background_murabaha)
            val creditColor = colorResource(R.color.foreground_brand)
            // Arguments are positional, so each String resource must stay in the constructor's
            // order; swapping two of them compiles but shows the wrong text.
            val creditModels = listOf<CreditModel>(
                CreditModel(
                    CreditType.CREDIT,
                    stringResource(R.string.credit_type_auto),
                    stringResource(R.string.credit_title_auto),
                    stringResource(R.string.credit_description_auto),
                    stringResource(R.string.credit_terms_description_auto),
                    creditColor,
                    stringResource(R.string.credit_overprice_auto),
                    stringResource(R.string.credit_interest_rate_auto),
                    stringResource(R.string.credit_preliminary_calculation_oferta_link_auto),
                    stringResource(R.string.credit_addition_auto)
                ),
                CreditModel(
                    CreditType.MURABAH,
                    stringResource(R.string.credit_type_murabaha),
                    stringResource(R.string.credit_title_murabaha),
                    stringResource(R.string.credit_description_murabaha),
                    stringResource(R.string.credit_terms_description_murabaha),
                    murabahaColor,
                    stringResource(R.string.credit_overprice_murabaha),
                    stringResource(R.string.credit_interest_rate_murabaha),
                    stringResource(R.string.credit_preliminary_calculation_oferta_link_murabaha),
                    stringResource(R.string.credit_addition_murabaha)
                )
            )
            // The list built on the first composition is kept for later ones
            return remember { creditModels }
        }

        @Composable
        fun calculateHeightDescriptionCreditModel(fontSize: TextUnit, width: Dp) : Dp {
            // Goes through getCreditModels, so it reads the remembered list.
            val creditModels = getCreditModels()
            // Holds the description texts, not heights; only these strings affect the result.
            val heightListDescriptions = creditModels.map { it.description }
            // Both descriptions go in with the same fontSize and width, and one Dp comes back.
            return calculateHeightDescription(
                heightListDescriptions,
                fontSize,
                width
            )
        }
    }
}
