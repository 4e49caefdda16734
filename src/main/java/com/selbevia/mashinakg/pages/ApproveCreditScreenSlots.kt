/*
 * Composable lambdas for the approve-credit screen: a centered app-bar title, a back-arrow icon
 * and two button labels. All text comes from string resources except the icon's accessibility
 * label. Each is stored as a value rather than declared as a function, so a caller can pass it
 * straight into a slot parameter. The title and icon use onPrimary, while the button labels leave
 * colour to their container.
 */
package com.selbevia.mashinakg.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.selbevia.mashinakg.R

/**
 * fillMaxWidth together with TextAlign.Center centers the title across the full width its slot
 * provides. The onPrimary colour expects a primary-coloured bar behind it.
 */
internal val approveCreditAppBarTitle: @Composable () -> Unit = {
    Text(
        stringResource(id = R.string.approve_credit_app_bar_title),
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.onPrimary,
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
        lineHeight = 24.sp
    )
}

/**
 * The auto-mirrored arrow flips in right-to-left layouts. Its contentDescription is a fixed
 * literal, not a resource, so it does not follow the app locale.
 */
internal val approveCreditBackIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Назад",
        tint = MaterialTheme.colorScheme.onPrimary
    )
}

/**
 * The RowScope receiver fits a button's content slot; approveCreditAdButtonText uses the same text sizes.
 */
internal val approveCreditButtonText: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(id = R.string.approve_credit_button_text),
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 16.sp
    )
}

/**
 * Uses the same 13sp medium text with 16sp line height as approveCreditButtonText; only the string
 * resource differs.
 */
internal val approveCreditAdButtonText: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(id = R.string.approve_credit_ad_button_text),
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 16.sp
    )
}
