/*
 * Supplies theme spacing and colors as extensions on IxlavikTheme. Base colors travel through a
 * static composition local. ProvideBaseColors installs the dark or light set, and any composable
 * that calls base() or a helper built on it must run inside that provider. Indicator helpers pair
 * fixed filled and unfilled colors with the base set and adjust them for light schemes.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import eve.data.DamageType
import ixlavik.ui.widgets.PercentageViewColors
import ixlavik.utils.lighter

/**
 * Computed once on first access and shared by every receiver, so later changes to
 * IxlavikTheme.spacing are not picked up.
 */
val IxlavikTheme.Spacing.edgeMargins: PaddingValues by lazy {
    PaddingValues(
        horizontal = IxlavikTheme.spacing.horizontalEdgeMargin,
        vertical = IxlavikTheme.spacing.verticalEdgeMargin,
    )
}

/**
 * Has no default, so reading it outside ProvideBaseColors throws. Because it is static, providing
 * a new value recomposes the whole provided subtree.
 */
private val LocalBaseColors: ProvidableCompositionLocal<IxlavikTheme.BaseColors> =
    staticCompositionLocalOf { error("No BaseColors provided") }

@Composable
fun IxlavikTheme.Colors.base(): IxlavikTheme.BaseColors = LocalBaseColors.current

@Composable
fun IxlavikTheme.ProvideBaseColors(
    isDarkScheme: Boolean,
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(
        LocalBaseColors provides when {
            isDarkScheme -> colors.darkBase()
            else -> colors.lightBase()
        },
        content = content,
    )
}

/**
 * Valid input gives Color.Unspecified, which leaves the color to the caller's default. Invalid
 * input takes the base error content color.
 */
@Composable
fun IxlavikTheme.Colors.invalidContent(valid: Boolean): Color =
    when {
        valid -> Color.Unspecified
        else -> base().errorContent
    }

/**
 * On a light base, filled goes through lighter with 0.30f and unfilled with 0.27f. On a dark base
 * both are used as given. Text always takes the base content color.
 */
private fun percentageViewColors(base: IxlavikTheme.BaseColors, filled: Color, unfilled: Color) =
    PercentageViewColors(
        textColor = base.content,
        filled = when {
            base.isLight -> filled.lighter(0.30f)
            else -> filled
        },
        unfilled = when {
            base.isLight -> unfilled.lighter(0.27f)
            else -> unfilled
        },
    )

@Composable
fun percentageViewShadow() =
    Shadow(
        color = when {
            // Uses white for a light base and black otherwise, with a fixed 1.5f blur.
            IxlavikTheme.colors.base().isLight -> Color.White
            else -> Color.Black
        },
        blurRadius = 1.5f,
    )

@Composable
fun IxlavikTheme.Colors.cpuIndicatorColors(): PercentageViewColors =
    percentageViewColors(
        base = base(),
        filled = Color(170, 70, 180),
        unfilled = Color(110, 70, 115),
    )

@Composable
fun IxlavikTheme.Colors.powerIndicatorColors(): PercentageViewColors =
    percentageViewColors(
        base = base(),
        filled = Color(80, 160, 80),
        unfilled = Color(55, 100, 55),
    )

@Composable
fun IxlavikTheme.Colors.resistanceIndicatorColors(damageType: DamageType): PercentageViewColors {
    val baseColors = base()
    // Keyed on damageType and baseColors, so the colors are rebuilt only when one of them changes.
    return remember(damageType, baseColors) {
        resistanceIndicatorColors(baseColors, damageType)
    }
}

/**
 * Non-composable form that takes the base colors explicitly. As a when expression, it must cover
 * every DamageType value to compile.
 */
fun IxlavikTheme.Colors.resistanceIndicatorColors(
    baseColors: IxlavikTheme.BaseColors,
    damageType: DamageType,
): PercentageViewColors =
    when (damageType) {
        DamageType.EM -> percentageViewColors(
            base = baseColors,
            filled = Color(70, 150, 210),
            unfilled = Color(60, 90, 130),
        )

        DamageType.THERMAL -> percentageViewColors(
            base = baseColors,
            filled = Color(210, 100, 80),
            unfilled = Color(120, 70, 70),
        )

        DamageType.KINETIC -> percentageViewColors(
            base = baseColors,
            filled = Color(150, 150, 150),
            unfilled = Color(90, 90, 90),
        )

        DamageType.EXPLOSIVE -> percentageViewColors(
            base = baseColors,
            filled = Color(200, 150, 70),
            unfilled = Color(110, 95, 70),
        )
    }
