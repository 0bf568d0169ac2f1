package ixlavik.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import ixlavik.ColorThemeStyle
import ixlavik.IxlavikContext

/**
 * The UI scale factor the user chose (1 is the platform's own scale).
 */
val applicationUiScale: Float
    get() = IxlavikContext.settings.uiScaleFactorPct / 100f

/**
 * Draws [content] in the light or dark palette, as the colour-theme setting says (or as the system
 * is set, for [ColorThemeStyle.System]).
 */
@Composable
fun IxlavikTheme(content: @Composable () -> Unit) {
    // System follows the platform's dark setting, and re-reads it on recomposition; Light and Dark
    // ignore it.
    val isDark = when (IxlavikContext.settings.colorThemeStyle) {
        ColorThemeStyle.System -> isSystemInDarkTheme()
        ColorThemeStyle.Light -> false
        ColorThemeStyle.Dark -> true
    }
    IxlavikTheme.ProvideBaseColors(isDarkScheme = isDark) {
        // Read inside ProvideBaseColors, so it gets the palette just chosen by isDark.
        val base = IxlavikTheme.colors.base()
        val materialColors = if (isDark)
            // Surface takes the background colour and onSurface the content colour, so Material
            // widgets draw in the theme's base palette. Both branches pass the same colours and
            // differ only in the light or dark defaults.
            darkColors(background = base.background, surface = base.background, onBackground = base.content, onSurface = base.content, error = base.errorContent)
        else
            lightColors(background = base.background, surface = base.background, onBackground = base.content, onSurface = base.content, error = base.errorContent)
        MaterialTheme(colors = materialColors) {
            CompositionLocalProvider(
                LocalContentColor provides base.content,
                LocalTextStyle provides IxlavikTheme.textStyles.body,
                content = content,
            )
        }
    }
}
