package com.selbevia.mashinakg.postad.uii

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.platform.ComposeView
import com.selbevia.mashinakg.utils.DialogType
import com.selbevia.mashinakg.utils.MashinaDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Bottom sheet that shows one MashinaDialog type. Each button closes the sheet and then runs the
 * caller's callback; closing the sheet by a swipe or a tap outside runs none. A sheet that is not
 * hideable can only be closed by its buttons.
 */
class PostAdDialogFragment : BottomSheetDialogFragment() {

    // The callbacks are not kept across a re-creation; the buttons then only close the sheet.
    private var onPrimary: (() -> Unit)? = null
    private var onSecondary: (() -> Unit)? = null
    private var onDismiss: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = requireArguments().getBoolean(ARG_HIDEABLE, true)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.behavior.isDraggable = isCancelable
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val type = DialogType.valueOf(requireArguments().getString(ARG_TYPE)!!)
        return ComposeView(requireContext()).apply {
            setContent {
                MashinaDialog(
                    type = type,
                    onPrimaryAction = { dismiss(); onPrimary?.invoke() },
                    onSecondaryAction = { dismiss(); onSecondary?.invoke() },
                    onDismiss = { dismiss(); onDismiss?.invoke() }
                )
            }
        }
    }

    companion object {
        private const val ARG_TYPE = "type"
        private const val ARG_HIDEABLE = "isHideable"

        @JvmStatic
        fun showCreditApplicationSuccessDialog(
            activity: AppCompatActivity,
            type: DialogType,
            isHideable: Boolean,
            onPrimary: (() -> Unit)?,
            onSecondary: (() -> Unit)?,
            onDismiss: (() -> Unit)?
        ) {
            PostAdDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_TYPE, type.name)
                    putBoolean(ARG_HIDEABLE, isHideable)
                }
                this.onPrimary = onPrimary
                this.onSecondary = onSecondary
                this.onDismiss = onDismiss
            }.show(activity.supportFragmentManager, type.name)
        }
    }
}
