// Stand-in for the UI helper library's platform and window helpers (`compose.utils`:
// OperatingSystem, hostOs, LocalWindow, WindowState, KeyShortcutsManager, ...), which no registry
// serves. Built on Compose for Desktop's window API.
package compose.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState

enum class OperatingSystem {
    MacOS,
    Windows,
    Linux,
    Unknown,
}

fun getHostOs(): OperatingSystem {
    val name = System.getProperty("os.name").lowercase()
    return when {
        name.startsWith("mac") || name.startsWith("darwin") -> OperatingSystem.MacOS
        name.startsWith("windows") -> OperatingSystem.Windows
        name.startsWith("linux") -> OperatingSystem.Linux
        else -> OperatingSystem.Unknown
    }
}

/** The operating system the program runs on. */
@get:JvmName("currentHostOs")
val hostOs: OperatingSystem = getHostOs()

/** The AWT window the composition is shown in, if any. */
val LocalWindow: ProvidableCompositionLocal<java.awt.Window?> = staticCompositionLocalOf { null }

/** The state of the window the composition is shown in. */
val LocalWindowState: ProvidableCompositionLocal<WindowState> =
    staticCompositionLocalOf { error("No WindowState provided") }

/** A fixed, window-less state at [position], as large as [windowInfo]'s container. */
fun WindowState(windowInfo: WindowInfo, position: WindowPosition, density: Density): WindowState =
    WindowState(
        position = position,
        size = with(density) { DpSize(windowInfo.containerSize.width.toDp(), windowInfo.containerSize.height.toDp()) },
    )

/** A remembered state of [size], initially centred on the window of [relativeTo]. */
@Composable
fun rememberCenteredWindowState(relativeTo: WindowState, size: DpSize): WindowState = remember {
    val position = relativeTo.position
    WindowState(
        position = if (position.isSpecified) {
            WindowPosition(
                x = position.x + (relativeTo.size.width - size.width) / 2,
                y = position.y + (relativeTo.size.height - size.height) / 2,
            )
        } else {
            WindowPosition(Alignment.Center)
        },
        size = size,
    )
}

/**
 * The current view configuration with a small touch slop, so a drag to reorder starts after a short
 * mouse movement.
 */
@Composable
fun ViewConfigurationForDragToReorder(): ViewConfiguration {
    val base = LocalViewConfiguration.current
    return remember(base) {
        object : ViewConfiguration by base {
            override val touchSlop: Float get() = base.touchSlop / 4
        }
    }
}

/**
 * The key shortcuts of one window, tried before the window's other key handlers. The program
 * registers none with it, so it handles no event.
 */
class KeyShortcutsManager {
    fun onKeyEvent(@Suppress("UNUSED_PARAMETER") event: KeyEvent): Boolean = false
}

val LocalKeyShortcutsManager: ProvidableCompositionLocal<KeyShortcutsManager> =
    staticCompositionLocalOf { KeyShortcutsManager() }
