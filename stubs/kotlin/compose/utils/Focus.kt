// Stand-in for the UI helper library's focus, hover and scroll modifiers (`compose.utils`:
// requestInitialFocus, requestFocusWhenMousePressed, requestFocusWhenSelected,
// bringIntoViewWhen..., highlightOnHover, onLostFocus), which no registry serves. Built on Compose
// foundation's focus, hover and bring-into-view APIs.
package compose.utils

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Whether the row (of a compose.widgets grid or list) that the modifier sits on is the selected
 * one; provided around the row's layout node.
 */
internal val LocalIsSelected = compositionLocalOf { false }

/** Requests focus for the element once, when it first appears. */
fun Modifier.requestInitialFocus(): Modifier = composed {
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(focusRequester) { focusRequester.requestFocus() }
    focusRequester(focusRequester)
}

/**
 * A mouse press moves focus to the element. Without [focusRequester] the element is made focusable
 * here, reporting its focus to [interactionSource].
 */
fun Modifier.requestFocusWhenMousePressed(
    focusRequester: FocusRequester? = null,
    interactionSource: MutableInteractionSource? = null,
): Modifier = composed {
    val requester = focusRequester ?: remember { FocusRequester() }
    pointerInput(requester) {
        awaitEachGesture {
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            requester.requestFocus()
        }
    }.then(
        if (focusRequester != null) Modifier
        else Modifier.focusRequester(requester).focusable(interactionSource = interactionSource)
    )
}

/** Requests focus through [focusRequester] whenever the row this element sits on becomes selected. */
fun Modifier.requestFocusWhenSelected(focusRequester: FocusRequester): Modifier = composed {
    val isSelected = LocalIsSelected.current
    LaunchedEffect(isSelected) { if (isSelected) focusRequester.requestFocus() }
    this
}

private class SizeHolder {
    var value = IntSize.Zero
}

/** Brings the element into view with [margins] around it, when [trigger] tells to. */
private fun Modifier.bringIntoViewWithMargins(
    margins: PaddingValues,
    trigger: @Composable Modifier.(bringIntoView: () -> Unit) -> Modifier,
): Modifier = composed {
    val requester = remember { BringIntoViewRequester() }
    val coroutineScope = rememberCoroutineScope()
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val size = remember { SizeHolder() }
    val bringIntoView = {
        with(density) {
            val rect = Rect(
                left = -margins.calculateLeftPadding(layoutDirection).toPx(),
                top = -margins.calculateTopPadding().toPx(),
                right = size.value.width + margins.calculateRightPadding(layoutDirection).toPx(),
                bottom = size.value.height + margins.calculateBottomPadding().toPx(),
            )
            coroutineScope.launch { requester.bringIntoView(rect) }
        }
        Unit
    }
    bringIntoViewRequester(requester).onSizeChanged { size.value = it }.trigger(bringIntoView)
}

/** When the element gains focus, scrolls it into view with [margins] around it. */
fun Modifier.bringIntoViewWhenFocusedWithMargins(margins: PaddingValues): Modifier =
    bringIntoViewWithMargins(margins) { bringIntoView ->
        onFocusChanged { if (it.isFocused) bringIntoView() }
    }

/** When the row this element sits on becomes selected, scrolls it into view with [margins] around it. */
fun Modifier.bringIntoViewWhenSelectedWithMargins(margins: PaddingValues = PaddingValues(vertical = 8.dp)): Modifier =
    bringIntoViewWithMargins(margins) { bringIntoView ->
        val isSelected = LocalIsSelected.current
        LaunchedEffect(isSelected) { if (isSelected) bringIntoView() }
        this
    }

/** Tints the element's background while the pointer is over it. */
fun Modifier.highlightOnHover(): Modifier = composed {
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    hoverable(interactionSource)
        .background(if (isHovered) LocalContentColor.current.copy(alpha = 0.06f) else Color.Transparent)
}

/** Calls [action] whenever the element reporting to this source loses the focus it had. */
@Composable
fun MutableInteractionSource.onLostFocus(action: () -> Unit) {
    val currentAction by rememberUpdatedState(action)
    LaunchedEffect(this) {
        var hasFocus = false
        interactions.collect {
            when (it) {
                is FocusInteraction.Focus -> hasFocus = true
                is FocusInteraction.Unfocus -> {
                    if (hasFocus) currentAction()
                    hasFocus = false
                }
            }
        }
    }
}
