// Stand-in for the UI helper library's tooltips (`compose.utils`: TooltipHost, TooltipHostProperties,
// Modifier.tooltip, EasyTooltipPlacement), which no registry serves. Built on Compose's Popup and
// pointer input, with a Material Surface for the tooltip itself.
package compose.utils

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** Where a tooltip is shown. */
sealed class EasyTooltipPlacement {
    /**
     * Beside the element: the point of the element at ([horizontalBias], [verticalBias]) (-1 start
     * or top, 0 centre, 1 end or bottom) meets the opposite point of the tooltip, moved by [offset].
     */
    class Element internal constructor(
        val horizontalBias: Float,
        val verticalBias: Float,
        val offset: DpOffset,
    ) : EasyTooltipPlacement()

    /** Just below the mouse pointer. */
    data object Pointer : EasyTooltipPlacement()

    companion object {
        fun ElementCenterEnd(offset: DpOffset = DpOffset.Zero) = Element(1f, 0f, offset)
        fun ElementBottomCenter(offset: DpOffset = DpOffset.Zero) = Element(0f, 1f, offset)
        val ElementCenterStart = Element(-1f, 0f, DpOffset.Zero)
        val elementTopCenter = Element(0f, -1f, DpOffset.Zero)
    }
}

/** How the tooltips of a [TooltipHost] look and when they show; unspecified colours come from the theme. */
class TooltipHostProperties(
    val showDelayMillis: Long = 500,
    val background: Color = Color.Unspecified,
    val contentColor: Color = Color.Unspecified,
    val shape: Shape = RoundedCornerShape(4.dp),
    val contentPadding: PaddingValues = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
    val elevation: Dp = 4.dp,
)

/** One element's tooltip, as shown by the host. */
private class TooltipEntry {
    var content: @Composable () -> Unit by mutableStateOf({})
    var placement: EasyTooltipPlacement = EasyTooltipPlacement.Pointer
    var coordinates: LayoutCoordinates? = null
    var pointerPosition = Offset.Zero
}

private class TooltipHostState(var properties: TooltipHostProperties) {
    var shown: TooltipEntry? by mutableStateOf(null)

    fun hide(entry: TooltipEntry) {
        if (shown === entry) shown = null
    }
}

private val LocalTooltipHostState = staticCompositionLocalOf<TooltipHostState?> { null }

/** Hosts the tooltips that [tooltip] shows anywhere inside [content]. */
@Composable
fun TooltipHost(properties: TooltipHostProperties = TooltipHostProperties(), content: @Composable () -> Unit) {
    val state = remember { TooltipHostState(properties) }
    state.properties = properties
    CompositionLocalProvider(LocalTooltipHostState provides state, content = content)

    val entry = state.shown ?: return
    val coordinates = entry.coordinates?.takeIf { it.isAttached } ?: return
    val density = LocalDensity.current
    val positionProvider = remember(entry, coordinates, density) { TooltipPositionProvider(entry, coordinates, density) }
    Popup(popupPositionProvider = positionProvider, properties = PopupProperties(focusable = false)) {
        val background = if (properties.background.isSpecified) properties.background else MaterialTheme.colors.surface
        Surface(
            shape = properties.shape,
            color = background,
            contentColor = if (properties.contentColor.isSpecified) properties.contentColor else contentColorFor(background),
            elevation = properties.elevation,
        ) {
            Box(Modifier.padding(properties.contentPadding)) { entry.content() }
        }
    }
}

private class TooltipPositionProvider(
    private val entry: TooltipEntry,
    private val coordinates: LayoutCoordinates,
    private val density: Density,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val topLeft = coordinates.positionInWindow()
        val size = coordinates.size
        val (x, y) = when (val placement = entry.placement) {
            EasyTooltipPlacement.Pointer -> {
                val pointer = coordinates.localToWindow(entry.pointerPosition)
                Offset(pointer.x, pointer.y + with(density) { 16.dp.toPx() })
            }
            is EasyTooltipPlacement.Element -> {
                val h = if (layoutDirection == LayoutDirection.Ltr) placement.horizontalBias else -placement.horizontalBias
                val v = placement.verticalBias
                val anchorX = topLeft.x + (1 + h) / 2 * size.width
                val anchorY = topLeft.y + (1 + v) / 2 * size.height
                with(density) {
                    Offset(
                        anchorX - (1 - h) / 2 * popupContentSize.width + placement.offset.x.toPx(),
                        anchorY - (1 - v) / 2 * popupContentSize.height + placement.offset.y.toPx(),
                    )
                }
            }
        }
        // Kept inside the window
        return IntOffset(
            x.roundToInt().coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0)),
            y.roundToInt().coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0)),
        )
    }
}

/**
 * Shows [tooltipContent] at [placement] while the pointer rests on the element, after the host's
 * delay; null shows nothing.
 */
fun Modifier.tooltip(
    placement: EasyTooltipPlacement = EasyTooltipPlacement.Pointer,
    tooltipContent: (@Composable () -> Unit)?,
): Modifier = if (tooltipContent == null) this else this then composed {
    val host = LocalTooltipHostState.current ?: return@composed Modifier
    val entry = remember { TooltipEntry() }
    entry.content = tooltipContent
    entry.placement = placement
    val coroutineScope = rememberCoroutineScope()
    DisposableEffect(host, entry) { onDispose { host.hide(entry) } }
    Modifier
        .onGloballyPositioned { entry.coordinates = it }
        .pointerInput(host, entry) {
            var showJob: Job? = null
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    entry.pointerPosition = event.changes.first().position
                    when (event.type) {
                        PointerEventType.Enter -> {
                            showJob?.cancel()
                            showJob = coroutineScope.launch {
                                delay(host.properties.showDelayMillis)
                                host.shown = entry
                            }
                        }
                        PointerEventType.Exit, PointerEventType.Press -> {
                            showJob?.cancel()
                            host.hide(entry)
                        }
                    }
                }
            }
        }
}

/** Shows [text] as a tooltip at [placement] while the pointer rests on the element. */
fun Modifier.tooltip(text: String, placement: EasyTooltipPlacement = EasyTooltipPlacement.Pointer): Modifier =
    tooltip(placement) { Text(text) }
