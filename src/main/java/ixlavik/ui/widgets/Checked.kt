/*
 * Builds toggleable rows that put a check indicator in front of caller content, either a
 * font-sized checkmark or a themed checkbox. The public text and row functions all funnel into the
 * private CheckedRow. CheckedRow makes the whole row a single toggle target and calls the chosen
 * indicator with the current checked value before the content. Overloads that take a MutableState
 * split it into its value and setter, so toggling the row writes straight back into that state.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.Icon
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.icons.outlined.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString

import compose.utils.ProvideEnabledLocalContentAlpha

import ixlavik.ui.Checkbox
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.SingleLineText

/**
 * Shows the text with a checkmark beside it; the checkmark is drawn only when checked.
 */
@Composable
fun CheckmarkedText(
    text: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    CheckmarkedRow(checked, onCheckedChange, enabled, modifier) { TextNearCheck(text) }
}

/**
 * Shows the text with a checkmark beside it, checked according to [state].
 */
@Composable
fun CheckmarkedText(text: String, state: MutableState<Boolean>, enabled: Boolean = true, modifier: Modifier = Modifier) {
    // Destructuring a MutableState yields its current value and its setter, so the setter serves
    // directly as onCheckedChange.
    val (checked, onCheckedChange) = state
    CheckmarkedRow(checked, onCheckedChange, enabled, modifier) { TextNearCheck(text) }
}

/**
 * Like CheckmarkedText, but the indicator is the themed checkbox instead of a checkmark.
 */
@Composable
fun CheckboxedText(text: String, checked: Boolean, onCheckChanged: (Boolean) -> Unit, enabled: Boolean = true, modifier: Modifier = Modifier) {
    CheckboxedRow(checked, onCheckChanged, enabled, modifier) { TextNearCheck(text) }
}

@Composable
fun CheckboxedText(text: String, state: MutableState<Boolean>, enabled: Boolean = true, modifier: Modifier = Modifier) {
    val (checked, onCheckedChange) = state
    CheckboxedRow(checked, onCheckedChange, enabled, modifier) { TextNearCheck(text) }
}

/**
 * Single-line text with a little vertical padding, used as the content of every text variant here.
 */
@Composable
fun TextNearCheck(text: String) {
    SingleLineText(text, modifier = Modifier.padding(vertical = IxlavikTheme.spacing.xxsmall))
}

@Composable
fun TextNearCheck(text: AnnotatedString) {
    SingleLineText(text, modifier = Modifier.padding(vertical = IxlavikTheme.spacing.xxsmall))
}

/**
 * Supplies the checkmark as the indicator slot; tapping anywhere in the row toggles it.
 */
@Composable
fun CheckmarkedRow(checked: Boolean, onCheckedChange: (Boolean) -> Unit, enabled: Boolean = true, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    CheckedRow(checked, onCheckedChange, enabled, modifier, check = ComposableSingletonsChecked.checkmark, content)
}

/**
 * The checkbox gets null in place of a change callback, so it does not handle taps itself; the
 * row's toggleable does. It shares the row's enabled flag, so both look disabled together.
 */
@Composable
fun CheckboxedRow(checked: Boolean, onCheckedChange: (Boolean) -> Unit, enabled: Boolean = true, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    CheckedRow(checked, onCheckedChange, enabled, modifier, check = { checked -> IxlavikTheme.Checkbox(checked, null, enabled = enabled) }, content)
}

@Composable
fun CheckboxedRow(state: MutableState<Boolean>, enabled: Boolean = true, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    val (checked, onCheckedChange) = state
    CheckboxedRow(checked, onCheckedChange, enabled, modifier, content)
}

// The checkmark is sized to the current text style's font size.
@Composable
fun Checkmark(checked: Boolean) {
    // The Box always takes its size, even when unchecked, so text stays aligned across checked and
    // unchecked rows. For example, 14.sp at font scale 1.0 gives a 14.dp square plus padding.
    Box(
        Modifier
            .padding(IxlavikTheme.spacing.xxxsmall)
            .size(with(LocalDensity.current) { LocalTextStyle.current.fontSize.toDp() })
        ,contentAlignment = Alignment.TopStart,
    ) {
        if (checked) {
            Icon(Icons.style.Check, "Check mark", Modifier.fillMaxSize())
        }
    }
}

@Composable
private fun CheckedRow(checked: Boolean,
                       onCheckedChange: (Boolean) -> Unit,
                       enabled: Boolean = true,
                       modifier: Modifier,
                       check: @Composable RowScope.(Boolean) -> Unit,
                       content: @Composable RowScope.() -> Unit)
{
    // The enabled flag drives both the content alpha and the toggleable, so a disabled row looks
    // dimmed and ignores taps.
    ProvideEnabledLocalContentAlpha(enabled = enabled) {
        // Modifier order matters here. Clipping before toggleable keeps the press indication
        // inside the small shape. Padding after toggleable places that padding inside the
        // tappable, clipped area.
        Row(modifier
            .clip(MaterialTheme.shapes.small)
            .toggleable(value = checked, enabled = enabled, onValueChange = onCheckedChange)
            .padding(start = IxlavikTheme.spacing.xxxsmall, end = IxlavikTheme.spacing.xsmall),
            Arrangement.Start,
            Alignment.CenterVertically,
        ) {
            // The indicator is called before the content, so it always sits at the start of the
            // row, vertically centred with the text.
            check(checked)
            content()
        }
    }
}

@Composable
private fun CheckedRow(state: MutableState<Boolean>, enabled: Boolean = true, modifier: Modifier, check: @Composable RowScope.(Boolean) -> Unit, content: @Composable RowScope.() -> Unit) {
    val (checked, onCheckedChange) = state
    CheckedRow(checked, onCheckedChange, enabled, modifier, check, content)
}
