/*
 * Shows the WHERE_VIN_CODE MashinaDialog from a column scope through a private holder. The
 * MutableState passed in is the only state shared with the caller, and dismissing the dialog
 * clears it so the caller stops showing the sheet.
 */
package com.selbevia.mashinakg.postad.uii

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selbevia.mashinakg.utils.DialogType
import com.selbevia.mashinakg.utils.MashinaDialog

private class AddDataForCarCreditScreenWhereVinCodeDialog(
    val showDialog: MutableState<Boolean>
) {

    @Composable
    fun ColumnScope.Content() {
        MashinaDialog(
            type = DialogType.WHERE_VIN_CODE,
            onDismiss = {
                showDialog.value = false
            }
        )
    }

}

/**
 * Content of the "Как заполнить" sheet; its button sets showDialog back to false.
 */
@Composable
fun ColumnScope.BottomSheetContent(showDialog: MutableState<Boolean>) {
    // A new holder is built on each composition; it keeps nothing beyond the passed flag.
    with(AddDataForCarCreditScreenWhereVinCodeDialog(showDialog)) { Content() }
}
