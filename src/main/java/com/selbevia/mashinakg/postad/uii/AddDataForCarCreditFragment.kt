/*
 * Puts the credit data form into an existing ComposeView and makes that view visible. Apply clicks
 * pass through unchanged; on skip the view is hidden first and then the caller's skip callback
 * runs.
 */
package com.selbevia.mashinakg.postad.uii

import android.graphics.Bitmap
import android.view.View
import androidx.compose.ui.platform.ComposeView
import com.selbevia.mashinakg.postad.domain.MisingDataType

fun addDataForCarCreditFragment(
    creditData: ComposeView, setMissingFields: Set<MisingDataType>,
    onApplyClick: (
        imageList: List<Bitmap>,
        vin: String,
        licencePlate: String
    ) -> Unit,
    onSkipClick: () -> Unit
) {
    creditData.visibility = View.VISIBLE
    creditData.setContent {
        AddDataFoCarCreditScreen(
            setMissingFields = setMissingFields,
            onApplyClick = { imageList, vin, licencePlate ->
                onApplyClick(imageList, vin, licencePlate)
            },
            onSkipClick = {
                creditData.visibility = View.GONE
                onSkipClick()
            }
        )
    }

}
