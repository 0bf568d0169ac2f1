/*
 * Composable text fields that edit a nullable Int or Double by giving ValueTextField a
 * StringConverter plus a per-type provider object that carries the styling and behaviour
 * arguments. Each function builds its converter inside remember, keyed on the inputs the converter
 * captures, so the converter is rebuilt only when those keys change. IntTextField bounds values
 * through ConstrainedDecimalIntConverter. DoubleTextField parses and checks its constraint inside
 * its own converter. IskTextField parses text with grouping commas removed and hands its
 * constraint to its provider instead. Two factories at the end build Double-to-String formatters
 * for DoubleTextField.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.ZeroCornerSize
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import compose.widgets.ConstrainedDecimalIntConverter
import compose.widgets.StringConverter
import compose.widgets.ValueTextField
import compose.widgets.rememberAppendSuffixTransformation
import eve.data.toDecimalWithPrecisionAtMost
import eve.data.toDecimalWithSignificantDigitsAtMost
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import ixlavik.ui.IxlavikTheme

/**
 * Integer field whose accepted values can be limited by an optional range, with conversion
 * delegated to ConstrainedDecimalIntConverter.
 */
@Composable
internal fun IntTextField(
    value: Int?,
    onValueChange: (Int?) -> Unit,
    range: IntRange? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    textStyle: TextStyle = LocalTextStyle.current,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions(),
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    shape: Shape = MaterialTheme.shapes.small.copy(bottomEnd = ZeroCornerSize, bottomStart = ZeroCornerSize),
    colors: TextFieldColors = IxlavikTheme.colors.textFieldColors(),
) {
    // A null range yields a null predicate. Otherwise the predicate is the range's contains, so
    // with range 1..10 the value 11 fails it.
    val converter = remember(range) {
        ConstrainedDecimalIntConverter(range?.let { it::contains })
    }
    ValueTextField(
        value,
        onValueChange,
        converter,
        IntTextFieldProvider(
            modifier,
            enabled,
            readOnly,
            textStyle,
            label,
            placeholder,
            leadingIcon,
            trailingIcon,
            visualTransformation,
            keyboardOptions,
            keyboardActions,
            interactionSource,
            shape,
            colors,
        )
    )
}

/**
 * Double field whose display text comes from formatter and whose typed text must parse as a Double
 * and pass the optional constraint.
 */
@Composable
internal fun DoubleTextField(
    value: Double?,
    onValueChange: (Double?) -> Unit,
    formatter: (Double) -> String = Double::toString,
    constraint: ((Double) -> Boolean)? = null,
    constraintFailureMessage: (String) -> String = { "Value $it is not legal here" },
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    textStyle: TextStyle = LocalTextStyle.current,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions(),
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    shape: Shape = MaterialTheme.shapes.small.copy(bottomEnd = ZeroCornerSize, bottomStart = ZeroCornerSize),
    colors: TextFieldColors = IxlavikTheme.colors.textFieldColors(),
) {
    // Keyed on formatter and constraint, so a caller passing a newly created lambda on every
    // recomposition gets a new converter each time.
    val converter = remember(formatter, constraint) {
        object : StringConverter<Double> {
            override fun valueToString(value: Double): String = formatter(value)

            /**
             * Text that does not parse, such as "1.2.3", throws with a fixed message. A parsed
             * number that the constraint rejects throws with constraintFailureMessage applied to
             * the raw text, not to the parsed number.
             */
            override fun stringToValue(string: String): Double {
                val number = string.toDoubleOrNull() ?: throw IllegalArgumentException("$string is not a valid number")
                if (constraint != null && !constraint(number)) {
                    throw IllegalArgumentException(constraintFailureMessage(string))
                }
                return number
            }
        }
    }
    ValueTextField(
        value,
        onValueChange,
        converter,
        DoubleTextFieldProvider(
            modifier,
            enabled,
            readOnly,
            textStyle,
            label,
            placeholder,
            leadingIcon,
            trailingIcon,
            visualTransformation,
            keyboardOptions,
            keyboardActions,
            interactionSource,
            shape,
            colors,
        )
    )
}

/**
 * Double field for ISK amounts that displays grouped thousands with up to two decimals and can
 * append an " ISK" suffix.
 */
@Composable
internal fun IskTextField(
    value: Double?,
    onValueChange: (Double?) -> Unit,
    constraint: ((Double) -> Boolean)? = null,
    constraintFailureMessage: (String) -> String = { "Value $it is not legal here" },
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    textStyle: TextStyle = LocalTextStyle.current,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions(),
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    shape: Shape = MaterialTheme.shapes.small.copy(bottomEnd = ZeroCornerSize, bottomStart = ZeroCornerSize),
    colors: TextFieldColors = IxlavikTheme.colors.textFieldColors(),
    showIskSuffix: Boolean = true,
) {
    // The suffix is added only while a value is present, so an empty or cleared field shows no
    // stray " ISK".
    val visualTransformation = if (showIskSuffix && value != null) rememberAppendSuffixTransformation { " ISK" } else VisualTransformation.None
    // Groups thousands and keeps at most two fraction digits. For example, 1234567.891 is shown as
    // "1,234,567.89", and 1000.0 as "1,000", whatever the system locale, as the parser expects.
    val format = remember { DecimalFormat("#,###.##", DecimalFormatSymbols(Locale.US)) }
    // Only constraint is a key; format is remembered once and reused. This converter never checks
    // the constraint itself, since it goes to IskTextFieldProvider.
    val converter = remember(constraint) {
        object : StringConverter<Double> {
            override fun valueToString(value: Double): String = format.format(value)
            /**
             * Removing every comma lets the formatter's own output parse back, so "1,234,567.89"
             * becomes 1234567.89, while text like "abc" still throws.
             */
            override fun stringToValue(string: String): Double {
                // Drop the grouping separators before parsing
                return string.filter { it != ',' }.toDoubleOrNull() ?: throw IllegalArgumentException("$string is not a valid number")
            }
        }
    }
    ValueTextField(
        value,
        onValueChange,
        converter,
        IskTextFieldProvider(
            constraint,
            constraintFailureMessage,
            modifier,
            enabled,
            readOnly,
            textStyle,
            label,
            placeholder,
            leadingIcon,
            trailingIcon,
            visualTransformation,
            keyboardOptions,
            keyboardActions,
            interactionSource,
            shape,
            colors,
        )
    )
}

/**
 * Each call returns a new lambda object, so calling this inline in a DoubleTextField argument
 * changes that field's remember key on every recomposition.
 */
@Stable
internal fun maxPrecisionFormatter(precision: Int): (Double) -> String = { it.toDecimalWithPrecisionAtMost(precision) }
/**
 * Formats with at most the given number of significant digits. As above, each call creates a
 * distinct lambda instance.
 */
@Stable
internal fun maxSignificantDigitsFormatter(digits: Int): (Double) -> String = { it.toDecimalWithSignificantDigitsAtMost(digits) }
