package ixlavik

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogState
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.DialogWindowScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberDialogState
import androidx.compose.ui.window.rememberWindowState
import compose.input.KeyShortcut
import compose.utils.KeyShortcutsManager
import compose.utils.LocalKeyShortcutsManager
import compose.utils.LocalWindow
import compose.utils.LocalWindowState
import compose.utils.OperatingSystem
import compose.utils.TooltipHost
import compose.utils.ViewConfigurationForDragToReorder
import compose.utils.hostOs
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import org.jetbrains.compose.resources.painterResource
import ixlavik.sharedapp.generated.resources.Res
import ixlavik.sharedapp.generated.resources.window_icon
import ixlavik.ui.FitOpenerInNewWindowOnly
import ixlavik.ui.LocalFitOpener
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.applicationUiScale
import ixlavik.ui.widgets.ProvideStandardDialogs

/**
 * Static local with no usable default: reading it outside a provider throws right away instead of
 * silently returning a fallback manager.
 */
val LocalIxlavikWindowManager = staticCompositionLocalOf<IxlavikWindowManager> {
    throw IllegalStateException("No WindowManager provided")
}

private val DefaultMinWindowSize = DpSize(200.dp, 160.dp)

/**
 * Remembers a [WindowState] and ensures that, whenever it is modified, the corresponding
 * [IxlavikSettings.WindowSettings] is updated to reflect the new state.
 */
@Composable
fun rememberWindowStateAndUpdateSettings(
          windowSettings: IxlavikSettings.WindowSettings,
          defaultPosition: () -> WindowPosition,
          defaultSize: () -> DpSize,
          minimumSize: DpSize = DefaultMinWindowSize,
): WindowState {
    // Keyed on the settings object, so switching to a different WindowSettings builds a fresh
    // state from its saved position and size, with the defaults used only where no value was
    // saved.
    val state = remember(windowSettings) {
        WindowState(
            position = windowSettings.position ?: defaultPosition(),
            size = windowSettings.size ?: defaultSize(),
        ).also {
            // Make sure the initial size is not below the minimum size
            it.enforceGoodInitialState(minimumSize)
        }
    }
    // Restarts whenever the settings or the state change, so saved values always track the state
    // currently in use. Position and size are emitted as one pair, so a change to either is
    // collected.
    LaunchedEffect(windowSettings, state) {
        snapshotFlow { state.position to state.size }
            .collect(WindowStateSettingsCollector(windowSettings, state))
    }
    return state
}

fun WindowState.enforceGoodInitialState(minimumSize: DpSize) {
    // An unspecified size is left alone, since there is nothing to compare against the minimum.
    if (size == DpSize.Unspecified) return
    // The size is only changed when it is below the minimum in either dimension. The replacement
    // bound multiplies the minimum by the UI scale, so at a scale of 0.75 the 200x160 default
    // minimum becomes 150x120; each dimension is raised separately and never lowered.
    if (size.width < minimumSize.width || size.height < minimumSize.height) {
        size = DpSize(
            width = size.width.coerceAtLeast(minimumSize.width * applicationUiScale),
            height = size.height.coerceAtLeast(minimumSize.height * applicationUiScale),
        )
    }
}

@Composable
private fun defaultWindowIcon(): Painter? = if (hostOs == OperatingSystem.MacOS) {
    // No window icon on macOS
    null
} else {
    painterResource(Res.drawable.window_icon)
}

@Composable
fun ProvideWindowCompositionLocals(content: @Composable () -> Unit) {
    // The platform density is read before overriding it, so the UI scale is applied to the real
    // density instead of compounding on an already scaled value.
    val standardDensity = LocalDensity.current.density
    CompositionLocalProvider(
        LocalDensity provides Density(
            standardDensity * applicationUiScale,
        ),
        LocalViewConfiguration provides ViewConfigurationForDragToReorder(),
        content = content
    )
}

@Composable
fun IxlavikWindow(
          onCloseRequest: () -> Unit,
              state: WindowState = rememberWindowState(),
              visible: Boolean = true,
              title: String = "Untitled",
              icon: Painter? = defaultWindowIcon(),
              undecorated: Boolean = false,
              transparent: Boolean = false,
              resizable: Boolean = true,
              enabled: Boolean = true,
              focusable: Boolean = true,
              alwaysOnTop: Boolean = false,
              onPreviewKeyEvent: (KeyEvent) -> Boolean = { false },
          onKeyEvent: (KeyEvent) -> Boolean = { false },
          minimumSize: DpSize? = null,
    content: @Composable FrameWindowScope.() -> Unit
): Unit = run {
    // Per-window shortcuts manager
    val shortcutsManager = remember { KeyShortcutsManager() }
    val windowManager = LocalIxlavikWindowManager.current
    // Remembered per window manager, so all fit openings from this window go through the same
    // opener.
    val fitOpener = remember(windowManager) { FitOpenerInNewWindowOnly(windowManager) }
    // Rebuilt whenever the handler, the close callback or the window manager changes, so the
    // lambda never calls outdated callbacks.
    val usePreviewKeyEvent = remember(onPreviewKeyEvent, onCloseRequest, windowManager) {
        (usePreviewKeyEvent@ { event: KeyEvent ->
            return@usePreviewKeyEvent when {
                onPreviewKeyEvent(event) -> true
                shortcutsManager.onKeyEvent(event) -> true
                KeyShortcut.closeUi matches event -> {
                    // Both key-down and key-up of a close shortcut are consumed, but only key-down
                    // closes. That way the window closes once and the release does not reach other
                    // handlers.
                    if (event.type == KeyEventType.KeyDown) {
                        onCloseRequest()
                    }
                    true
                }
                KeyShortcut.closeAllUi matches event -> {
                    if (event.type == KeyEventType.KeyDown) {
                        // Closes every secondary window through the window manager, not just this
                        // one.
                        windowManager.closeAllSecondaryWindows()
                    }
                    true
                }
                else -> false
            }
        })
    }
    androidx.compose.ui.window.Window(
        onCloseRequest = onCloseRequest,
        state = state,
        visible = visible,
        title = title,
        icon = icon,
        undecorated = undecorated,
        transparent = transparent,
        resizable = resizable,
        enabled = enabled,
        focusable = focusable,
        alwaysOnTop = alwaysOnTop,
        onPreviewKeyEvent = usePreviewKeyEvent,
        onKeyEvent = onKeyEvent,
        content = {
            ProvideWindowCompositionLocals {
                // These locals sit inside the scaled density provider, so content, tooltips and
                // standard dialogs all see the scaled density and this window's own shortcuts
                // manager and state.
                CompositionLocalProvider(
                    LocalWindowState provides state,
                    LocalWindow provides window,
                    LocalKeyShortcutsManager provides shortcutsManager,
                    LocalFitOpener provides fitOpener,
                ) {
                    TooltipHost(IxlavikTheme.tooltipHostProperties) {
                        ProvideStandardDialogs {
                            content()
                        }
                    }
                }
            }
            windowBackgroundFlashingOnCloseWorkaround()
            // Enforce the minimum window size
            LaunchedEffect(
                key1 = window,
                key2 = minimumSize,
                // The minimum size is in Dp, so it needs to be reapplied when the UI scale changes
                key3 = applicationUiScale,
            ) { applyMinimumWindowSize(minimumSize) }
        }
    )
}

@Composable
fun IxlavikDialogWindow(
          onCloseRequest: () -> Unit,
              state: DialogState = rememberDialogState(),
              visible: Boolean = true,
              title: String = "Untitled",
              icon: Painter? = defaultWindowIcon(),
              undecorated: Boolean = false,
              transparent: Boolean = false,
              resizable: Boolean = true,
              enabled: Boolean = true,
              focusable: Boolean = true,
              onPreviewKeyEvent: (KeyEvent) -> Boolean = { false },
          onKeyEvent: (KeyEvent) -> Boolean = { false },
    content: @Composable DialogWindowScope.() -> Unit,
) {
    // Rebuilt when either callback changes, so the handler always calls the current ones.
    val usePreviewKeyEvent = remember(onPreviewKeyEvent, onCloseRequest) {
        { event: KeyEvent ->
            when {
                onPreviewKeyEvent(event) -> true
                ((KeyShortcut.closeUi matches event) || (KeyShortcut.esc matches event)) -> {
                    if (event.type == KeyEventType.KeyDown) {
                        onCloseRequest()
                    }
                    true
                }
                else -> false
            }
        }
    }
    DialogWindow(
        onCloseRequest = onCloseRequest,
        state = state,
        visible = visible,
        title = title,
        icon = icon,
        undecorated = undecorated,
        transparent = transparent,
        resizable = resizable,
        enabled = enabled,
        focusable = focusable,
        onPreviewKeyEvent = usePreviewKeyEvent,
        onKeyEvent = onKeyEvent,
        content = {
            ProvideWindowCompositionLocals {
                TooltipHost(IxlavikTheme.tooltipHostProperties) {
                    ProvideStandardDialogs {
                        content()
                    }
                }
            }
            windowBackgroundFlashingOnCloseWorkaround()
        }
    )
}
