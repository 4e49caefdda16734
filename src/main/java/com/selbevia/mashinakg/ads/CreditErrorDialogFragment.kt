package com.selbevia.mashinakg.ads

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import com.selbevia.mashinakg.utils.DialogType
import com.selbevia.mashinakg.utils.MashinaDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The generic credit error as a bottom sheet of its own; its button closes it.
 */
class CreditErrorDialogFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent {
                MashinaDialog(DialogType.CREDIT_ERROR, onDismiss = { dismiss() })
            }
        }

    companion object {
        /**
         * The one caller passes no message; the sheet always shows the generic error text.
         */
        fun newInstance(message: String?) = CreditErrorDialogFragment()
    }
}
