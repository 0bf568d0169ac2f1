// Stand-in for the UI helper library's layout and text helpers (`compose.utils`: HSpacer, VSpacer,
// Padding, SingleLineText, ProvideEnabledLocalContentAlpha, LocalEnabled, DpRect.Zero), which no
// registry serves. Built on Compose foundation and material.
package compose.utils

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/** A fixed horizontal gap. */
@Composable
fun HSpacer(width: Dp) = Spacer(Modifier.width(width))

/** A fixed vertical gap. */
@Composable
fun VSpacer(height: Dp) = Spacer(Modifier.height(height))

/** Padding given per side, readable back side by side. */
data class Padding(
    val start: Dp = 0.dp,
    val top: Dp = 0.dp,
    val end: Dp = 0.dp,
    val bottom: Dp = 0.dp,
) : PaddingValues {
    override fun calculateLeftPadding(layoutDirection: LayoutDirection) =
        if (layoutDirection == LayoutDirection.Ltr) start else end
    override fun calculateTopPadding() = top
    override fun calculateRightPadding(layoutDirection: LayoutDirection) =
        if (layoutDirection == LayoutDirection.Ltr) end else start
    override fun calculateBottomPadding() = bottom
}

/** Text kept to one line, cut off with an ellipsis. */
@Composable
fun SingleLineText(text: String, style: TextStyle = LocalTextStyle.current) =
    Text(text, style = style, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)

/** Whether the enclosing content is enabled; set by [ProvideEnabledLocalContentAlpha]. */
val LocalEnabled = compositionLocalOf { true }

/** Draws [content] with the enabled or disabled content alpha, and provides [LocalEnabled]. */
@Composable
fun ProvideEnabledLocalContentAlpha(enabled: Boolean, content: @Composable () -> Unit) {
    CompositionLocalProvider(
        LocalEnabled provides enabled,
        LocalContentAlpha provides if (enabled) ContentAlpha.high else ContentAlpha.disabled,
        content = content,
    )
}

/** A rectangle whose four sides are all 0. */
val DpRect.Companion.Zero: DpRect get() = DpRect(0.dp, 0.dp, 0.dp, 0.dp)
