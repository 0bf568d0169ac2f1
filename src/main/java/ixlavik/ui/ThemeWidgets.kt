/*
 * Wraps Material buttons, text fields, checkboxes and radio buttons as IxlavikTheme extensions, so
 * that call sites get the theme's colours and one-line labels. Buttons draw their label through
 * SingleLineText, which always keeps to one line with an ellipsis and passes
 * SingleLineTextLayoutCallback as the layout callback. The String TextField overload forwards
 * nearly every Material parameter. The TextFieldValue overloads and both OutlinedTextField
 * overloads forward only a subset, and the rest take Material's defaults. The modifiers add a
 * tooltip that can show a key shortcut, padding for a trailing icon, and a border that follows the
 * focus state of an InteractionSource.
 */
package ixlavik.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButtonDefaults
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextFieldColors
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.utils.EasyTooltipPlacement
import compose.utils.tooltip
import ixlavik.ui.widgets.SingleLineTextLayoutCallback

/**
 * A prominent button, for the main action of a panel.
 */
@Composable
fun IxlavikTheme.RaisedButtonWithText(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The label is a SingleLineText, so a long label is cut with an ellipsis instead of wrapping
    // and making the button taller.
    Button(onClick = onClick, modifier = modifier, enabled = enabled) {
        SingleLineText(text)
    }
}

/**
 * A button without a background, as in dialog button rows.
 */
@Composable
fun IxlavikTheme.FlatButtonWithText(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Here onClick comes before modifier, unlike RaisedButtonWithText, where it is last and can be
    // a trailing lambda; callers pass it by position or by name.
    TextButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        SingleLineText(text)
    }
}

/**
 * A button that blends into its surroundings (status bar, panel headers) and shows only on hover.
 */
@Composable
fun IxlavikTheme.IntegratedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // The content colour comes from LocalContentColor, so the label matches the surrounding text
    // instead of taking TextButton's default colour.
    TextButton(
        onClick = onClick,
        modifier = modifier,
        colors = ButtonDefaults.textButtonColors(contentColor = LocalContentColor.current),
        // No vertical padding: the button sits in a bar no taller than a line of text
        contentPadding = PaddingValues(horizontal = IxlavikTheme.spacing.small),
        content = content,
    )
}

/**
 * Forwards every parameter to Material's TextField. Its own defaults differ only in colours, which
 * come from the theme's textFieldColors; maxLines is 1 when singleLine is true and Int.MAX_VALUE
 * otherwise.
 */
@Composable
fun IxlavikTheme.TextField(
    text: String,
    onTextChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    textStyle: TextStyle = LocalTextStyle.current,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions(),
    singleLine: Boolean = false,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    shape: Shape = MaterialTheme.shapes.small,
    colors: TextFieldColors = IxlavikTheme.colors.textFieldColors(),
) {
    // Material's function is named in full, since this wrapper has the same name.
    androidx.compose.material.TextField(
        value = text,
        onValueChange = onTextChange,
        modifier = modifier,
        enabled = enabled,
        readOnly = readOnly,
        textStyle = textStyle,
        label = label,
        placeholder = placeholder,
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        isError = isError,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        maxLines = maxLines,
        interactionSource = interactionSource,
        shape = shape,
        colors = colors,
    )
}

/**
 * For callers that need to control the selection through TextFieldValue. Only the listed
 * parameters are forwarded, so enabled, textStyle, icons and maxLines keep Material's defaults,
 * while the colours still come from the theme.
 */
@Composable
fun IxlavikTheme.TextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    readOnly: Boolean = false,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    singleLine: Boolean = false,
) {
    androidx.compose.material.TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        readOnly = readOnly,
        label = label,
        placeholder = placeholder,
        singleLine = singleLine,
        colors = IxlavikTheme.colors.textFieldColors(),
    )
}

/**
 * Unlike the TextField wrappers, the default colours here are Material's outlinedTextFieldColors,
 * not the theme's textFieldColors.
 */
@Composable
fun IxlavikTheme.OutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    readOnly: Boolean = false,
    label: (@Composable () -> Unit)? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    singleLine: Boolean = false,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    colors: TextFieldColors = TextFieldDefaults.outlinedTextFieldColors(),
) {
    // enabled, textStyle, placeholder, shape and keyboard options are not forwarded, so they take
    // Material's defaults.
    androidx.compose.material.OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        readOnly = readOnly,
        label = label,
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        isError = isError,
        visualTransformation = visualTransformation,
        singleLine = singleLine,
        maxLines = maxLines,
        interactionSource = interactionSource,
        colors = colors,
    )
}

/**
 * Takes no colours and passes none, so this overload always draws with Material's default outlined
 * colours.
 */
@Composable
fun IxlavikTheme.OutlinedTextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    readOnly: Boolean = false,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    singleLine: Boolean = false,
) {
    androidx.compose.material.OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        readOnly = readOnly,
        label = label,
        placeholder = placeholder,
        singleLine = singleLine,
    )
}

/**
 * Passing null for onCheckedChange gives a checkbox that only shows a state and does not toggle
 * when clicked.
 */
@Composable
fun IxlavikTheme.Checkbox(
    isChecked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Only the checked colour is overridden, and it comes from the current MaterialTheme primary
    // colour; the other checkbox colours stay at Material's defaults.
    androidx.compose.material.Checkbox(
        checked = isChecked,
        onCheckedChange = onCheckedChange,
        modifier = modifier,
        enabled = enabled,
        colors = CheckboxDefaults.colors(checkedColor = MaterialTheme.colors.primary),
    )
}

/**
 * As with Checkbox, a null onClick gives a radio button that only shows its state.
 */
@Composable
fun IxlavikTheme.RadioButton(
    selected: Boolean,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The selected colour comes from MaterialTheme's primary colour, which matches the Checkbox
    // wrapper.
    androidx.compose.material.RadioButton(
        selected = selected,
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = RadioButtonDefaults.colors(selectedColor = MaterialTheme.colors.primary),
    )
}

/**
 * Text that never wraps; what does not fit is cut with an ellipsis.
 */
@Composable
fun SingleLineText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = LocalTextStyle.current,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign? = null,
    softWrap: Boolean = false,
) = SingleLineText(AnnotatedString(text), modifier, color, style, fontWeight, textAlign, softWrap)

/**
 * The String overload wraps its text in an AnnotatedString and calls this one, so all of the
 * one-line behaviour is set here.
 */
@Composable
fun SingleLineText(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = LocalTextStyle.current,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign? = null,
    softWrap: Boolean = false,
) {
    // maxLines is always 1 with an ellipsis, so even softWrap = true still gives a single line. A
    // null fontWeight or textAlign leaves the value from style in place.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        style = style,
        fontWeight = fontWeight,
        textAlign = textAlign,
        softWrap = softWrap,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        onTextLayout = SingleLineTextLayoutCallback,
    )
}

/**
 * Shows [text], and the key shortcut that does the same, as a tooltip on hover.
 */
fun Modifier.tooltip(
    text: String,
    keyShortcut: KeyShortcut? = null,
    placement: EasyTooltipPlacement = EasyTooltipPlacement.Pointer,
): Modifier = tooltip(placement) {
    // A Row keeps the shortcut on the same line as the tooltip text, to its right.
    Row {
        Text(text, style = IxlavikTheme.textStyles.tooltipRegular)
        // With no shortcut, the tooltip shows only the text.
        if (keyShortcut != null) {
            // The shortcut is set apart from the text by medium start padding and drawn in the
            // secondary menu-item colour.
            Text(
                keyShortcut.displayString(),
                modifier = Modifier.padding(start = IxlavikTheme.spacing.medium),
                style = IxlavikTheme.textStyles.tooltipRegular,
                color = IxlavikTheme.colors.menuItemSecondary(),
            )
        }
    }
}

/**
 * Keeps a text field's trailing icon clear of the field's edge.
 */
fun Modifier.textFieldTrailingIconPadding(): Modifier = padding(end = IxlavikTheme.spacing.xxsmall)

/**
 * Draws a rounded border in the primary colour while the element has focus.
 */
fun Modifier.roundedFocusBorder(interactionSource: InteractionSource): Modifier = composed {
    // composed gives each element its own collected focus state, which updates as the source emits
    // focus and unfocus interactions.
    val focused by interactionSource.collectIsFocusedAsState()
    // The border is always 1dp wide and only its colour changes, so it turns transparent when
    // unfocused instead of being removed.
    border(
        width = 1.dp,
        color = if (focused) MaterialTheme.colors.primary else Color.Transparent,
        shape = IxlavikTheme.shapes.smallCorners,
    )
}
