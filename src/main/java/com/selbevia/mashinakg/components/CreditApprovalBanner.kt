/*
 * Draws a white, shadowed card that tells the user their credit application was approved and asks
 * them to fill in a form, with one button whose click is handed to the caller. The component holds
 * no state. All text, colors and sizes are fixed, and the only input is onButtonClick, which does
 * nothing by default. A Row inside the Card holds a weighted Column that stacks the title,
 * subtitle and button left-aligned.
 */
package com.selbevia.mashinakg.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CreditApprovalBanner(
    onButtonClick: () -> Unit = {}
) {
    // The shadow uses the same 12.dp rounded shape as the card, so its outline follows the card's
    // corners. Padding comes before the shadow in the chain, so the 20.dp bottom gap lies outside
    // the shadowed area.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 20.dp)
            .shadow(
                elevation = 4.dp,
                shape = RoundedCornerShape(12.dp)
            ),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color.White
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the column all the width the row has left, and as the row's only
            // child it fills the row.
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start
            ) {
                // Заголовок
                Text(
                    text = "Ваша заявка на кредит одобрена!",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    color = Color(0xFF333333),
                    modifier = Modifier.padding(bottom = 4.dp)
                )

                // Подзаголовок
                Text(
                    text = "Заполните форму для продолжения",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF00B04F),
                    modifier = Modifier.padding(bottom = 16.dp)
                )

                // Кнопка
                Button(
                    onClick = onButtonClick,
                    modifier = Modifier
                        .height(44.dp),
                    shape = RoundedCornerShape(22.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Transparent,
                        contentColor = Color.White
                    ),
                    contentPadding = PaddingValues(horizontal = 24.dp, vertical = 12.dp)
                ) {
                    // The button's 22.dp corner radius is half its 44.dp height, which makes both
                    // ends fully round. This label's own color takes precedence over the white
                    // contentColor set on the button.
                    Text(
                        text = "Продолжить",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        color=Color.Blue
                    )
                }
            }
        }
    }
}
