/*
 * Gathers the measurements and styling values that the windows share into one object, split into
 * nested holders for spacing, sizes, text styles, shapes and colours. Each holder is built once,
 * when IxlavikTheme is first used, and its plain values can be read anywhere. The composable
 * members work out colours at call time from LocalContentColor, MaterialTheme or base(). They must
 * therefore be called during composition, and their results change with the surrounding palette.
 */
package ixlavik.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.TextFieldColors
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import compose.utils.TooltipHostProperties

/**
 * The look of every window: spacing, sizes, text styles, shapes and colours. The values are plain
 * (readable outside composition); the colours that depend on the light or dark palette are
 * composable and read the base colours provided by [ProvideBaseColors].
 */
object IxlavikTheme {

    /**
     * Every holder exposes only vals with fixed values, so these instances never change after
     * construction.
     */
    val spacing = Spacing()

    val sizes = Sizes()

    val textStyles = TextStyles()

    val shapes = Shapes()

    val colors = Colors()

    val dialogShape: Shape = RoundedCornerShape(8.dp)

    val tooltipHostProperties = TooltipHostProperties()

    /**
     * Ordered from smallest to largest. horizontalEdgeMargin equals large at 16 dp but is a
     * separate value, so changing one leaves the other alone.
     */
    class Spacing {
        val xxxsmall = 2.dp
        val xxsmall = 4.dp
        val xsmall = 6.dp
        val small = 8.dp
        val medium = 12.dp
        val largeish = 14.dp
        val large = 16.dp
        val larger = 20.dp
        val xlarge = 24.dp
        val xxlarge = 32.dp
        val xxxlarge = 48.dp
        val horizontalEdgeMargin = 16.dp
        val verticalEdgeMargin = 12.dp
    }

    /**
     * Window defaults are width by height; for example, the main window opens at 1400 by 860 dp.
     */
    class Sizes {
        val mainWindowDefaultSize = DpSize(1400.dp, 860.dp)
        val marketTreeWindowDefaultSize = DpSize(1100.dp, 720.dp)
        val settingsWindowDefaultSize = DpSize(860.dp, 620.dp)
        val tournamentWindowDefaultSize = DpSize(1200.dp, 780.dp)
        val aboutDialogWidth = 440.dp
        val compositionListWidth = 260.dp
        val eveTypeIconSmall = 20.dp
        val eveTypeIconMedium = 32.dp
        val fitEditorSlotRowHeight = 28.dp
        val fitEditorSuggestedItemsPriceWidth = 110.dp
        val fitStatsCaptionColumnWidth = 64.dp
        val fitStatsPercentageViewWidth = 64.dp
        val fitStatsWidth = 420.dp
        val itemSelectorSuggestionDropdownMaxHeight = 320.dp
        val marketTreeItemHeight = 28.dp
        val marketTreeItemIconSize = 24.dp
        val marketTreeWidth = 300.dp
        val menuItemIconSize = 18.dp
        val menuItemKeyShortcutWidthSmall = 60.dp
        val menuItemKeyShortcutWidthMedium = 96.dp
        val settingsPaneListWidth = 200.dp
        val statusBarHeight = 36.dp
    }

    /**
     * These styles set only size and weight and leave colour unspecified, so Text falls back to
     * the current content colour.
     */
    class TextStyles {
        val body = TextStyle(fontSize = 14.sp)
        val caption = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        val footnote = TextStyle(fontSize = 11.sp)
        val hugeTitle = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Bold)
        val largeHeading = TextStyle(fontSize = 20.sp)
        val mediumHeading = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        val menuItem = TextStyle(fontSize = 14.sp)
        val percentageView = TextStyle(fontSize = 12.sp)
        val tooltipRegular = TextStyle(fontSize = 13.sp)
        val fitEditorSectionTitleExtraInfo = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Normal)

        /**
         * Explanatory text under a setting or a caption: smaller and dimmed.
         */
        @Composable
        fun detailedText() = TextStyle(fontSize = 12.sp, color = LocalContentColor.current.copy(alpha = 0.7f))

        /**
         * Takes its colour from menuItemSecondary, so headings are the content colour at 60%
         * alpha.
         */
        @Composable
        fun menuItemHeading() = TextStyle(
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            color = colors.menuItemSecondary(),
        )
    }

    class Shapes {
        val smallCorners: Shape = RoundedCornerShape(4.dp)
    }

    @Immutable
    data class BaseColors(
        val background: Color,
        val content: Color,
        val errorContent: Color,
        val errorBackground: Color,
        val isLight: Boolean,
    )

    class ThreePanelScaffoldColors(
        val sideBackground: Color,
        val middleBackground: Color,
        val statusBarBackground: Color,
    )

    class Colors {
        /**
         * A function rather than a val, so each call builds a new BaseColors; two results still
         * compare equal because BaseColors is a data class.
         */
        fun darkBase() = BaseColors(
            background = Color(0xFF1E1F22),
            content = Color(0xFFDFE1E5),
            errorContent = Color(0xFFFF6B60),
            errorBackground = Color(0xFF5C2B29),
            isLight = false,
        )

        fun lightBase() = BaseColors(
            background = Color(0xFFF7F8FA),
            content = Color(0xFF1E1F22),
            errorContent = Color(0xFFD32F2F),
            errorBackground = Color(0xFFFFD6D3),
            isLight = true,
        )

        /**
         * Every other row is slightly tinted, so long lists are easier to follow.
         */
        @Composable
        fun alternatingRowBackground(index: Int): Color =
            if (index % 2 == 0) Color.Transparent else base().content.copy(alpha = 0.04f)

        /**
         * Only the background is overridden, at 5% of the content colour; every other text field
         * colour keeps the Material default.
         */
        @Composable
        fun textFieldColors(): TextFieldColors = TextFieldDefaults.textFieldColors(
            backgroundColor = base().content.copy(alpha = 0.05f),
        )

        /**
         * Scrims are lighter on light palettes (32% black) than on dark ones (50%).
         */
        @Composable
        fun innerDialogScrim(): Color = Color.Black.copy(alpha = if (base().isLight) 0.32f else 0.5f)

        @Composable
        fun menuItemSecondary(): Color = LocalContentColor.current.copy(alpha = 0.6f)

        @Composable
        fun menuItemSeparator(): Color = LocalContentColor.current.copy(alpha = 0.15f)

        @Composable
        fun threePanelScaffold(): ThreePanelScaffoldColors {
            val base = base()
            // The side panels and the status bar share this one colour. The middle panel uses
            // MaterialTheme's background rather than the base background.
            val side = if (base.isLight) Color(0xFFECEEF1) else Color(0xFF26282C)
            return ThreePanelScaffoldColors(
                sideBackground = side,
                middleBackground = MaterialTheme.colors.background,
                statusBarBackground = side,
            )
        }

        @Composable
        fun fitEditorKeyShortcutsTooltipKeysBackground(): Color = base().content.copy(alpha = 0.08f)
    }
}
