// Stand-in for the UI helper library's mouse API (`compose.input`: MouseButton, ClickCount,
// onMousePress, onOpenContextMenuGesture), which no registry serves. Built on Compose's pointer input.
package compose.input

import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isTertiaryPressed
import androidx.compose.ui.input.pointer.pointerInput

enum class MouseButton(internal val isPressed: (PointerButtons) -> Boolean) {
    Primary({ it.isPrimaryPressed }),
    Secondary({ it.isSecondaryPressed }),
    Middle({ it.isTertiaryPressed }),
}

enum class ClickCount(internal val count: Int) {
    SINGLE(1),
    DOUBLE(2),
}

/**
 * Calls [onPress] when [button] is pressed for the [clickCount]th time in a row (presses closer
 * together than the double-tap timeout form a series). With [consume] the press reaches no other
 * handler.
 */
fun Modifier.onMousePress(
    button: MouseButton = MouseButton.Primary,
    clickCount: ClickCount = ClickCount.SINGLE,
    consume: Boolean = false,
    onPress: () -> Unit,
): Modifier = composed {
    val currentOnPress by rememberUpdatedState(onPress)
    pointerInput(button, clickCount, consume) {
        var lastPressTime = 0L
        var pressesInSeries = 0
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                if (event.type != PointerEventType.Press || !button.isPressed(event.buttons)) continue
                val change = event.changes.first()
                pressesInSeries =
                    if (change.uptimeMillis - lastPressTime <= viewConfiguration.doubleTapTimeoutMillis) pressesInSeries + 1 else 1
                lastPressTime = change.uptimeMillis
                if (pressesInSeries % clickCount.count == 0) {
                    if (consume) event.changes.forEach { it.consume() }
                    currentOnPress()
                }
            }
        }
    }
}

/**
 * Calls [action] with the pointer position, in this element's coordinates, when the platform's
 * context-menu gesture (a secondary-button press) happens on it.
 */
fun Modifier.onOpenContextMenuGesture(action: (Offset) -> Unit): Modifier = composed {
    val currentAction by rememberUpdatedState(action)
    pointerInput(Unit) {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
                    currentAction(event.changes.first().position)
                }
            }
        }
    }
}
