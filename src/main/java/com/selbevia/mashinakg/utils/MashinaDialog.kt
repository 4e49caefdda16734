/*
 * Shows one of a fixed set of bottom sheets, picked by a DialogType, inside a shared frame made of
 * a themed surface with rounded top corners, a small drag handle and a gap. MashinaDialog builds
 * that frame and passes the type and the three optional callbacks to DialogContent. DialogContent
 * turns each type into one concrete sheet and connects that sheet's buttons to onPrimaryAction or
 * onDismiss. When a caller leaves a callback null, the matching button does nothing.
 */
package com.selbevia.mashinakg.utils

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.selbevia.mashinakg.ads.ui.AnotherApplicationBottomSheet
import com.selbevia.mashinakg.dialogs.credit.AgeAfterCreditErrorBottomSheet
import com.selbevia.mashinakg.dialogs.credit.AgeAfterMurabahaErrorBottomSheet
import com.selbevia.mashinakg.dialogs.credit.AgeCreditErrorBottomSheet
import com.selbevia.mashinakg.dialogs.credit.AgeMurabahaErrorBottomSheet
import com.selbevia.mashinakg.dialogs.credit.CreditErrorBottomSheet
import com.selbevia.mashinakg.postad.uii.EditAdBottomSheet
import com.selbevia.mashinakg.postad.uii.ErrorPublishBottomSheet
import com.selbevia.mashinakg.postad.uii.FailurePublishBottomSheet
import com.selbevia.mashinakg.postad.uii.LimitApplicationBottomSheet
import com.selbevia.mashinakg.postad.uii.PublishAdBottomSheet
import com.selbevia.mashinakg.postad.uii.SentAdBottomSheet
import com.selbevia.mashinakg.postad.uii.WantFastSellBottomSheet
import com.selbevia.mashinakg.postad.uii.WarningCountryBottomSheet
import com.selbevia.mashinakg.postad.uii.WhereVinCodeBottomSheet

/**
 * Универсальный bottom sheet: ручка сверху и содержимое,
 * выбранное по типу диалога.
 */
@Composable
fun MashinaDialog(
    type: DialogType,
    onPrimaryAction: (() -> Unit)? = null,
    onSecondaryAction: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null
) {
    // The whole frame is composed inside MashinaTheme, including the MaterialTheme.colorScheme
    // reads below.
    MashinaTheme {
        // RoundedCornerShape(16.dp, 16.dp) sets only topStart and topEnd, so the top corners are
        // rounded by 16dp and the bottom corners stay square.
        Surface(
            shape = RoundedCornerShape(16.dp, 16.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(color = MaterialTheme.colorScheme.background)
            ) {
                // This is the drag handle, a 20x4dp pill that sits 4dp below the top edge. Padding
                // comes before height, so the 4dp offset is added outside the handle. Clip and
                // background come after the size, so the rounded fill covers only the 20x4 area
                // and not the padding.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(top = 4.dp)
                        .height(4.dp)
                        .width(20.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(color = MaterialTheme.colorScheme.surfaceContainerHigh)
                )
                // This 10dp gap separates the handle from the sheet content.
                Spacer(Modifier.height(10.dp))
                DialogContent(
                    type = type,
                    onPrimaryAction = onPrimaryAction,
                    onSecondaryAction = onSecondaryAction,
                    onDismiss = onDismiss
                )
            }
        }
    }
}

/**
 * Connects the generic callbacks to each sheet's own parameter names. Every handler is wrapped as
 * { cb?.invoke() }, which always gives the sheet a non-null lambda, and that lambda does nothing
 * when the callback is null.
 */
@Composable
private fun DialogContent(
    type: DialogType,
    onPrimaryAction: (() -> Unit)? = null,
    onSecondaryAction: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null
) {
    // A new DialogType value needs its own branch here to get any content under the handle.
    when (type) {
        DialogType.SENT_REVIEW -> SentAdBottomSheet(
            onClick = { onDismiss?.invoke() }
        )
        DialogType.WHERE_VIN_CODE -> WhereVinCodeBottomSheet(
            onClick = { onDismiss?.invoke() }
        )
        // This is one of two branches that wire up two buttons: sending calls onPrimaryAction and
        // closing calls onDismiss.
        DialogType.WANT_FAST_SELL -> WantFastSellBottomSheet(
            onClickSend = { onPrimaryAction?.invoke() },
            onClickClose = { onDismiss?.invoke() }
        )
        DialogType.PUBLISH_AD -> PublishAdBottomSheet(
            onClick = { onDismiss?.invoke() }
        )
        DialogType.EDIT_AD -> EditAdBottomSheet(
            onClick = { onDismiss?.invoke() }
        )
        // This branch wires only onPrimaryAction, so no button in this content calls onDismiss.
        DialogType.FAILURE_PUBLISH_REPEAT -> FailurePublishBottomSheet(
            onPrimaryAction = { onPrimaryAction?.invoke() }
        )
        DialogType.ERROR_PUBLISH -> ErrorPublishBottomSheet(
            onDismiss = { onDismiss?.invoke() }
        )
        // Here "repeal" counts as the primary action, and "continue" goes to onDismiss.
        DialogType.ANOTHER_APPLICATION -> AnotherApplicationBottomSheet(
            onRepealClick = { onPrimaryAction?.invoke() },
            onContinueClick = { onDismiss?.invoke() },
        )
        DialogType.WARNING_COUNTRY -> WarningCountryBottomSheet(
            onClick = { onDismiss?.invoke() }
        )
        DialogType.LIMIT_APPLICATION -> LimitApplicationBottomSheet(
            onClick = { onDismiss?.invoke() }
        )
        DialogType.CREDIT_ERROR -> CreditErrorBottomSheet(
            onClick = { onDismiss?.invoke() }
        )
        DialogType.AGE_CREDIT_ERROR -> AgeCreditErrorBottomSheet(
            onClick = { onDismiss?.invoke() }
        )
        DialogType.AGE_AFTER_CREDIT_ERROR -> AgeAfterCreditErrorBottomSheet(
            onClick = { onDismiss?.invoke() }
        )
        DialogType.AGE_MURABAHA_ERROR -> AgeMurabahaErrorBottomSheet(
            onClick = { onDismiss?.invoke() }
        )
        DialogType.AGE_AFTER_MURABAHA_ERROR -> AgeAfterMurabahaErrorBottomSheet(
            onClick = { onDismiss?.invoke() }
        )

    }
}
