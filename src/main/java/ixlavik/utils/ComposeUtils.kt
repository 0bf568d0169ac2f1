/*
 * Gathers small Compose helpers: a state delegate that reports writes, colour and offset
 * shorthands, and x-height measuring for text. It also holds two composables that time their
 * content, one that pulses it when a value changes and one that shows it only after a delay. Both
 * composables keep their state in remember and run their timing in LaunchedEffect, so that state
 * lasts as long as they stay in the composition.
 */
package ixlavik.utils

import androidx.compose.foundation.layout.Box
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.takeOrElse
import kotlin.math.roundToInt
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlin.time.Duration
import kotlinx.coroutines.delay

/**
 * A property delegate to this state that calls [onSet] with each value set.
 */
@JvmName("onSetOf")
fun <T> MutableState<T>.onSet(onSet: (T) -> Unit): ReadWriteProperty<Any?, T> = object : ReadWriteProperty<Any?, T> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = value

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        // The state is written before onSet runs, so the callback sees the new value already
        // stored. onSet runs on every set, even when the value equals the old one.
        this@onSet.value = value
        onSet(value)
    }
}

/**
 * This is the same delegate in plain-function form, used as var x by onSet(state) { save(it) }.
 * Both forms compile to the same JVM signature, which is why the extension carries a separate JVM
 * name.
 */
fun <T> onSet(state: MutableState<T>, onSet: (T) -> Unit): ReadWriteProperty<Any?, T> = state.onSet(onSet)

/**
 * Moves the color towards white by [fraction] (0..1), keeping its alpha.
 */
fun Color.lighter(fraction: Float): Color = lerp(this, Color.White.copy(alpha = alpha), fraction)

/**
 * Moves the color towards black by [fraction] (0..1), keeping its alpha.
 */
fun Color.darker(fraction: Float): Color = lerp(this, Color.Black.copy(alpha = alpha), fraction)

@Composable
fun localContentAlpha(): Float = LocalContentAlpha.current

/**
 * Material keeps content colour and content alpha in separate locals; this merges them into one
 * colour.
 */
@Composable
fun localContentColorWithAlpha(): Color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current)

/**
 * Offsets along a single axis, for example DpOffsetX(4.dp) is DpOffset(4.dp, 0.dp).
 */
fun DpOffsetX(x: Dp) = DpOffset(x, 0.dp)

fun DpOffsetY(y: Dp) = DpOffset(0.dp, y)

/**
 * The height of a lowercase "x" in this style, in pixels.
 */
@Composable
fun TextStyle.xHeight(): Int {
    // A style with no font size is measured as 14 sp. The size is converted to pixels with the
    // current density and font scale, so 14 sp at density 2 and font scale 1 gives 28 px.
    val fontSizePx = with(LocalDensity.current) { fontSize.takeOrElse { 14.sp }.toPx() }
    // Keyed on the pixel size, so the Skia font is rebuilt only when that size changes. The null
    // typeface selects the default font, so the style's own font family is not used in the
    // measurement.
    return remember(fontSizePx) {
        org.jetbrains.skia.Font(null, fontSizePx).metrics.xHeight.roundToInt()
    }
}

/**
 * Shows [content], briefly growing it whenever [value] changes.
 */
@Composable
fun <T> AttractAttentionOnValueChange(
    value: T,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val animation = remember { ScaleAnimationToAttractAttention() }
    var shownValue by remember { mutableStateOf(value) }
    // The effect restarts for each new value. Because shownValue starts equal to the first value,
    // the first composition does not animate, and only later changes do.
    LaunchedEffect(value) {
        if (value != shownValue) {
            shownValue = value
            animation.animate()
        }
    }
    // Scaling in the graphics layer changes only how the content is drawn, not its layout, so
    // neighbouring elements do not move while it grows.
    Box(modifier.graphicsLayer { scaleX = animation.value; scaleY = animation.value }) {
        content()
    }
}

/**
 * Composes [content] only once [delay] has passed.
 */
@Composable
fun AfterDelay(delay: Duration, content: @Composable () -> Unit) {
    var show by remember { mutableStateOf(false) }
    // Keyed on Unit, so the wait runs once each time this composable enters the composition. A
    // later change to delay does not restart it. If the composable leaves before the delay ends,
    // the effect is cancelled and content is never shown.
    LaunchedEffect(Unit) {
        delay(delay)
        show = true
    }
    if (show)
        content()
}
