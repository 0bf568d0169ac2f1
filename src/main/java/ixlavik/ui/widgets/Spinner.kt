package ixlavik.ui.widgets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import ixlavik.ui.Icons

/**
 * The values a [Spinner] steps through: [range] in steps of [step], parsed from and formatted to
 * the spinner's text.
 */
class DiscreteRangeSpinnerModel<T : Comparable<T>>(
    val range: ClosedRange<T>,
    val step: T,
    val add: (T, T) -> T,
    val subtract: (T, T) -> T,
    val parse: String.() -> T?,
    val format: T.() -> String,
) {

    /**
     * The text one step up (or down) from [text]; text that does not parse, or lies outside the
     * range, is brought back into it first. Null when there is no such step.
     */
    fun stepped(text: String, up: Boolean): String? {
        // Text that does not parse becomes the range start without stepping. Parsed text is
        // clamped first: with range 0..10 and step 2, "15" down gives "8".
        val value = text.parse()?.coerceIn(range) ?: return range.start.format()
        val next = if (up) add(value, step) else subtract(value, step)
        // A step leaving the range gives null, so at 10 with step 2, up changes nothing.
        return if (next in range) next.format() else null
    }
}

/**
 * Draws the text field of a [Spinner].
 */
interface SpinnerTextFieldProvider {

    @Composable
    fun TextField(value: String, onValueChange: (String) -> Unit, modifier: Modifier)
}

/**
 * A text field for a value of [model]'s range, with buttons (and the up/down arrow keys) that step
 * the value. The text is the caller's; what the user types is not checked here.
 */
@Composable
fun <T : Comparable<T>> Spinner(
    text: String,
    onTextChanged: (String) -> Unit,
    textFieldProvider: SpinnerTextFieldProvider,
    model: DiscreteRangeSpinnerModel<T>,
    modifier: Modifier = Modifier,
) {
    fun step(up: Boolean) {
        // A null step leaves the text unchanged.
        model.stepped(text, up)?.let(onTextChanged)
    }

    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        textFieldProvider.TextField(
            value = text,
            onValueChange = onTextChanged,
            modifier = Modifier.onPreviewKeyEvent { event ->
                val up = when (event.key) {
                    Key.DirectionUp -> true
                    Key.DirectionDown -> false
                    else -> return@onPreviewKeyEvent false
                }
                // Only key-down steps, but key-up of an arrow is consumed too, so the field never
                // acts on either arrow key.
                if (event.type == KeyEventType.KeyDown)
                    step(up)
                true
            },
        )
        Column {
            // The buttons step exactly as the arrow keys do, staying within the model's range.
            Icon(Icons.style.KeyboardArrowUp, "Increase", Modifier.size(20.dp).clickable { step(true) })
            Icon(Icons.style.KeyboardArrowDown, "Decrease", Modifier.size(20.dp).clickable { step(false) })
        }
    }
}
