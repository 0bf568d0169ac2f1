// Stand-in for the UI helper library's value text fields (`compose.widgets`: ValueTextField,
// TextFieldProvider, StringConverter, ConstrainedDecimalIntConverter, rememberAppendSuffix- and
// rememberPrependPrefixTransformation), which no registry serves. Built on Compose's text input
// types; the field itself is drawn by the caller's provider.
package compose.widgets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** Converts values to text and back; [stringToValue] throws [IllegalArgumentException] on invalid text. */
interface StringConverter<T> {
    fun valueToString(value: T): String
    fun stringToValue(string: String): T
}

/** Parses decimal Ints, rejecting those that fail [constraint] (any Int passes when it is null). */
class ConstrainedDecimalIntConverter(private val constraint: ((Int) -> Boolean)?) : StringConverter<Int> {
    override fun valueToString(value: Int) = value.toString()

    override fun stringToValue(string: String): Int {
        val value = string.trim().toIntOrNull() ?: throw IllegalArgumentException("$string is not a valid integer")
        if (constraint != null && !constraint(value)) throw IllegalArgumentException("$value is not allowed here")
        return value
    }
}

/** Draws the text field of a [ValueTextField]. */
interface TextFieldProvider<T> {
    @Composable
    fun textField(text: String, onTextChange: (String) -> Unit, value: T?, isError: Boolean, innerModifier: Modifier)
}

private class ValueTextFieldState<T>(var value: T?, text: String) {
    var text by mutableStateOf(text)
    var isError by mutableStateOf(false)
}

/**
 * A text field bound to [value]: it keeps the text as typed, reports each parsable text's value
 * (null for an empty text) through [onValueChange], and marks unparsable text as an error. A
 * [value] changed from outside replaces the text.
 */
@Composable
fun <T> ValueTextField(
    value: T?,
    onValueChange: (T?) -> Unit,
    converter: StringConverter<T>,
    textFieldProvider: TextFieldProvider<T>,
) {
    fun textOf(value: T?) = value?.let(converter::valueToString) ?: ""
    val state = remember { ValueTextFieldState(value, textOf(value)) }
    if (value != state.value) {
        state.value = value
        state.text = textOf(value)
        state.isError = false
    }
    textFieldProvider.textField(
        text = state.text,
        onTextChange = { text ->
            state.text = text
            try {
                val newValue = if (text.isBlank()) null else converter.stringToValue(text)
                state.isError = false
                state.value = newValue
                onValueChange(newValue)
            } catch (e: IllegalArgumentException) {
                state.isError = true
            }
        },
        value = if (state.isError) null else state.value,
        isError = state.isError,
        innerModifier = Modifier,
    )
}

/** Shows [prefix] before the text and [suffix] after it, without making them part of the value. */
private class AffixTransformation(private val prefix: () -> String, private val suffix: () -> String) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val prefix = prefix()
        val length = text.length
        return TransformedText(
            AnnotatedString(prefix) + text + AnnotatedString(suffix()),
            object : OffsetMapping {
                override fun originalToTransformed(offset: Int) = offset + prefix.length
                override fun transformedToOriginal(offset: Int) = (offset - prefix.length).coerceIn(0, length)
            },
        )
    }
}

@Composable
fun rememberAppendSuffixTransformation(suffix: () -> String): VisualTransformation =
    remember(suffix) { AffixTransformation({ "" }, suffix) }

@Composable
fun rememberPrependPrefixTransformation(prefix: () -> String): VisualTransformation =
    remember(prefix) { AffixTransformation(prefix, { "" }) }
