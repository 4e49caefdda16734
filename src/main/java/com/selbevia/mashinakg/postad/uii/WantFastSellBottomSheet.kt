package com.selbevia.mashinakg.postad.uii

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selbevia.mashinakg.R
import com.selbevia.mashinakg.utils.SheetContent

/**
 * Offers the seller to have his ad checked for sale on credit; the primary button sends the request.
 */
@Composable
fun WantFastSellBottomSheet(onClickSend: () -> Unit, onClickClose: () -> Unit) {
    SheetContent(
        image = R.drawable.ic_car_sell,
        title = stringResource(R.string.want_fast_sell_bottom_sheet_title),
        texts = emptyList(),
        onPrimary = onClickSend,
        primaryLabel = wantFastSellBottomSheetPrimaryButtonText,
        onSecondary = onClickClose,
        secondaryLabel = wantFastSellBottomSheetSecondaryButtonText
    )
}
