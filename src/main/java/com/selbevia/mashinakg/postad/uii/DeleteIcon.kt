/*
 * Draws the ic_trash vector drawable as an icon tinted with the theme's onTertiary color, with a
 * Russian content description for accessibility services.
 */
package com.selbevia.mashinakg.postad.uii

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import com.selbevia.mashinakg.R

@Composable
fun DeleteIcon() {
    Icon(
        imageVector = ImageVector.vectorResource(R.drawable.ic_trash),
        contentDescription = "Удалить",
        tint = MaterialTheme.colorScheme.onTertiary
    )
}
