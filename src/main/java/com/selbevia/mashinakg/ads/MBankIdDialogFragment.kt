/*
 * A bottom sheet that asks the user to link an account and, on confirmation, opens a redirect
 * address. newInstance packs the redirect URI, credit type, listing id and optional user id into
 * the argument bundle. onCreate reads them back and passes the ids to the view model before any
 * view exists. onCreateDialog styles the sheet once it is shown, and onViewCreated puts
 * MBankIdView into the inflated layout. Its button calls bindMbankId and then, only when a
 * redirect URI is present, opens it and dismisses the sheet.
 */
package com.selbevia.mashinakg.ads

import android.app.Dialog
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import com.selbevia.mashinakg.R
import com.selbevia.mashinakg.ads.presentation.credit.CreditAutoViewModel
import com.selbevia.mashinakg.ads.presentation.model.CreditType
import com.selbevia.mashinakg.common.Utilities
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel

class MBankIdDialogFragment : BottomSheetDialogFragment() {

    /**
     * Built with the fragment itself, so a recreated fragment gets a fresh instance and onCreate
     * initialises it again.
     */
    private var viewModel = CreditAutoViewModel()

    private var redirectUri: String? = null
    /**
     * Kept when the bundle has no credit type entry.
     */
    private var creditType: CreditType = CreditType.MURABAH

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        redirectUri = arguments?.getString(ARG_REDIRECT_URI)
        arguments?.getString(ARG_CREDIT_TYPE)?.let {
            // valueOf needs an exact constant name and throws IllegalArgumentException for any
            // other string; newInstance stores creditType.name, so the round trip matches.
            creditType = CreditType.valueOf(it)
        }
        // Bundle.getInt returns 0 for a missing key, so the key is checked first. When newInstance
        // got a null userId, or there are no arguments, this is null.
        val userId = arguments?.takeIf { it.containsKey(ARG_USER_ID) }?.getInt(ARG_USER_ID)
        // A missing key and a null bundle both give 0 here, so listingId is never null.
        val listingId: Int = arguments?.getInt(ARG_LISTING_ID) ?: 0

        // Runs before onViewCreated builds the click handler, so init always comes before any
        // bindMbankId call.
        viewModel.init(userId, listingId)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Round the top corners of the sheet and tint it for the current night mode
        dialog.setOnShowListener {
            // The lookup happens inside the show listener; if the view is not found, the sheet
            // keeps its default background.
            val bottomSheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            bottomSheet?.let {
                val shapeAppearanceModel = ShapeAppearanceModel.builder()
                    .setTopLeftCornerSize(16 * resources.displayMetrics.density)
                    .setTopRightCornerSize(16 * resources.displayMetrics.density)
                    .build()

                val shapeDrawable = MaterialShapeDrawable(shapeAppearanceModel)

                // Keeps only the night bits of uiMode, so the tint follows the system
                // configuration at show time.
                val isNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
                shapeDrawable.setTint(if (isNightMode) Color.parseColor("#1C1B1F") else Color.WHITE)

                it.background = shapeDrawable
            }
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return layoutInflater.inflate(R.layout.dialog_mbank_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With a clear window background, only the rounded, tinted sheet drawable is visible
        // behind the content.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // requireDialog throws if the fragment has no dialog; the ComposeView comes from the
        // layout inflated in onCreateView.
        val composeView = requireDialog().findViewById<ComposeView>(R.id.compose_view)
        composeView.setBackgroundColor(Color.TRANSPARENT)
        composeView.setContent {
            val darkTheme = isSystemInDarkTheme()
            val viewColorScheme = if (darkTheme) {
                darkColorScheme()
            } else {
                lightColorScheme()
            }
            MaterialTheme(colorScheme = viewColorScheme) {
                // this is the fragment here, so the same lambda is reused across recompositions
                // for as long as the fragment lives.
                val onButtonClick: () -> Unit = remember(this) {
                    {
                        viewModel.bindMbankId()
                        // Without a redirect URI, bindMbankId still runs but the sheet stays open.
                        redirectUri?.let { redirectUrl ->
                            Utilities.openURL(requireActivity(), redirectUrl)
                            dismiss()
                        }
                    }
                }
                MBankIdView(
                    creditType = creditType,
                    onButtonClick = onButtonClick
                )
            }
        }
    }

    companion object {
        private const val ARG_REDIRECT_URI = "redirect_uri"
        private const val ARG_LISTING_ID = "listingId"
        private const val ARG_USER_ID = "userId"
        private const val ARG_CREDIT_TYPE = "creditType"

        /**
         * listingId is always stored, and userId only when it is non-null.
         */
        fun newInstance(redirectUri: String, creditType: CreditType, listingId: Int, userId: Int?) = MBankIdDialogFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_CREDIT_TYPE, creditType.name)
                putString(ARG_REDIRECT_URI, redirectUri)
                putInt(ARG_LISTING_ID, listingId)
                userId?.let { putInt(ARG_USER_ID, it) }
            }
        }
    }
}
