/*
 * Embeds a Compose credit approval banner in a LinearLayout for View-based layouts, passing the
 * banner's button clicks on to one listener set from outside.
 */
package com.selbevia.mashinakg.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.compose.ui.platform.ComposeView
import com.selbevia.mashinakg.components.CreditApprovalBanner

class CreditApprovalBannerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var onButtonClick: (() -> Unit)? = null

    init {
        setupComposeView()
    }

    private fun setupComposeView() {
        val composeView = ComposeView(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
            setContent {
                // The lambda reads onButtonClick on each click, so a listener set after
                // construction still applies; with none set, a click does nothing.
                CreditApprovalBanner(
                    onButtonClick = { onButtonClick?.invoke() }
                )
            }
        }
        addView(composeView)
    }

    /**
     * Replaces any earlier listener.
     */
    fun setOnButtonClickListener(listener: () -> Unit) {
        onButtonClick = listener
    }
}
