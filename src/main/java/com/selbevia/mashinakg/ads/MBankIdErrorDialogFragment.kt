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
 * Shown when the bank's sign-in could not be completed (the callback exchange failed). It shows
 * the credit error sheet; its button closes it.
 */
class MBankIdErrorDialogFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent {
                MashinaDialog(DialogType.CREDIT_ERROR, onDismiss = { dismiss() })
            }
        }

    companion object {
        fun newInstance() = MBankIdErrorDialogFragment()
    }
}
