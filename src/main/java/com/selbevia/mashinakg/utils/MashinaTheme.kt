/*
 * Wraps Compose content in a Material 3 theme whose color roles are read from the app's color
 * resources, with the primary role taken from a brand color the caller may override. The dark
 * flag, which defaults to the system setting, only chooses between the dark and light scheme
 * builders. Both builders receive the same role-to-resource mapping, so any difference between the
 * modes comes from how colorResource resolves each id for the current configuration and from the
 * defaults each builder keeps for roles left unset. Typography passes through unchanged and
 * defaults to the enclosing MaterialTheme's typography.
 */
package com.selbevia.mashinakg.utils

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource

import com.selbevia.mashinakg.R

/**
 * Must be called from a composable context, because the default parameters and every colorResource
 * call read composition locals; passing brandColor explicitly skips its resource lookup.
 */
@Suppress("DEPRECATION")
@Composable
fun MashinaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    typography: Typography = MaterialTheme.typography,
    brandColor: Color = colorResource(id = R.color.foreground_brand),
    content: @Composable () -> Unit,
) {
    // Role names do not always match resource names: inversePrimary gets the positive foreground
    // and surfaceContainerHigh gets the inverted secondary foreground, so screens reading those
    // roles get these colors.
    MaterialTheme(
        colorScheme = if (darkTheme) {
            // Roles not named here, such as primaryContainer, keep darkColorScheme's built-in
            // defaults.
            darkColorScheme(
                primary = brandColor,
                onPrimary = colorResource(id = R.color.foreground_primary),
                background = colorResource(id = R.color.surface_page_primary),
                onSurface = colorResource(id = R.color.foreground_primary),
                surfaceContainer = colorResource(id = R.color.surface_field_light),
                surface = colorResource(id = R.color.surface_container_highest),
                onBackground = colorResource(id = R.color.foreground_primary),
                error = colorResource(id = R.color.foreground_negative),
                secondary = colorResource(id = R.color.border_highest),
                onTertiary = colorResource(id = R.color.foreground_tertiary),
                inverseOnSurface = colorResource(id = R.color.brand_background_on_primary),
                onError = colorResource(id = R.color.foreground_primary),
                outline = colorResource(id = R.color.border_high),
                tertiaryContainer = colorResource(id = R.color.primary_disable),
                onTertiaryContainer = colorResource(id = R.color.foreground_tertiary_inverted),
                onSecondary = colorResource(id = R.color.foreground_secondary),
                onSurfaceVariant = colorResource(id = R.color.foreground_hint),
                tertiary = colorResource(id = R.color.base_background_secondary),
                surfaceContainerLow = colorResource(id = R.color.surface_container_low),
                surfaceDim = colorResource(id = R.color.border_dim),
                inversePrimary = colorResource(id = R.color.foreground_positive),
                surfaceContainerHigh = colorResource(id = R.color.foreground_secondary_inverted),
            )
        } else {
            // Uses the same mapping as the dark branch, so changing a role in only one branch
            // makes it differ between modes; unnamed roles keep lightColorScheme's defaults.
            lightColorScheme(
                primary = brandColor,
                onPrimary = colorResource(id = R.color.foreground_primary),
                background = colorResource(id = R.color.surface_page_primary),
                onSurface = colorResource(id = R.color.foreground_primary),
                surfaceContainer = colorResource(id = R.color.surface_field_light),
                surface = colorResource(id = R.color.surface_container_highest),
                onBackground = colorResource(id = R.color.foreground_primary),
                error = colorResource(id = R.color.foreground_negative),
                secondary = colorResource(id = R.color.border_highest),
                onTertiary = colorResource(id = R.color.foreground_tertiary),
                inverseOnSurface = colorResource(id = R.color.brand_background_on_primary),
                onError = colorResource(id = R.color.foreground_primary),
                outline = colorResource(id = R.color.border_high),
                tertiaryContainer = colorResource(id = R.color.primary_disable),
                onTertiaryContainer = colorResource(id = R.color.foreground_tertiary_inverted),
                onSecondary = colorResource(id = R.color.foreground_secondary),
                onSurfaceVariant = colorResource(id = R.color.foreground_hint),
                tertiary = colorResource(id = R.color.base_background_secondary),
                surfaceContainerLow = colorResource(id = R.color.surface_container_low),
                surfaceDim = colorResource(id = R.color.border_dim),
                inversePrimary = colorResource(id = R.color.foreground_positive),
                surfaceContainerHigh = colorResource(id = R.color.foreground_secondary_inverted),
            )
        },
        typography = typography,
        content = content,
    )
}
