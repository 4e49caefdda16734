/*
 * Shows a dialog whose layout holds a ComposeView, fills that view with SelectBranchCancelView and
 * wires its two callbacks. The first callback only closes the dialog; the second also finishes the
 * hosting activity.
 */
package com.selbevia.mashinakg.pages

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.compose.ui.platform.ComposeView
import com.selbevia.mashinakg.R

class SelectBranchCancelDialogFragment : DialogFragment(R.layout.dialog_select_branch_success) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Making both the window and the ComposeView backgrounds transparent leaves only what the
        // composable draws visible.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // requireDialog throws when the fragment is not shown as a dialog.
        requireDialog().findViewById<ComposeView>(R.id.compose_view).apply {
            setBackgroundColor(Color.TRANSPARENT)
            setContent {
                SelectBranchCancelView(
                    {
                        dismiss()
                    },
                    {
                        // Also ends the host activity, so this path leaves the screen instead of
                        // returning to it.
                        requireActivity().finish()
                        dismiss()
                    }
                )
            }
        }
    }

    companion object {
        fun newInstance() = SelectBranchCancelDialogFragment()
    }

}
