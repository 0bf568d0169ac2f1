package ixlavik.ui

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.input.key.Key
import compose.input.KeyShortcut
import compose.input.KeyboardModifierMatcher
import compose.input.PhysicalKey
import ixlavik.IxlavikWindowManager
import ixlavik.fits.FitHandle

/**
 * Opens fits from wherever a fit is picked (the fit list, new and imported fits); what "current
 * window" means depends on the window that provides it through [LocalFitOpener].
 */
interface FitOpener {
    /**
     * False by default, so openFitPreferCurrentWindow sends the fit to a secondary window unless a
     * window says it can take fits itself.
     */
    val canOpenFitsInCurrentWindow: Boolean
        get() = false

    /**
     * Both open methods do nothing by default, so an opener that overrides neither ignores every
     * request.
     */
    fun openFitInCurrentWindow(fitHandle: FitHandle) { }

    fun openFitInSecondaryWindow(fitHandle: FitHandle) { }

    fun openFitPreferCurrentWindow(fitHandle: FitHandle) {
        if (canOpenFitsInCurrentWindow)
            openFitInCurrentWindow(fitHandle)
        else
            openFitInSecondaryWindow(fitHandle)
    }
}

/**
 * Reading this without a provider throws. Because it is static, providing a different opener
 * recomposes the whole subtree below.
 */
val LocalFitOpener = staticCompositionLocalOf<FitOpener> { error("No FitOpener provided") }

/**
 * The fit opener of windows that show no fit list: every fit opens in a window of its own.
 */
class FitOpenerInNewWindowOnly(private val windowManager: IxlavikWindowManager) : FitOpener {
    /**
     * Here the current window means a new one. canOpenFitsInCurrentWindow stays false, so this
     * override only matters to callers that ask for the current window directly.
     */
    override fun openFitInCurrentWindow(fitHandle: FitHandle) = openFitInSecondaryWindow(fitHandle)

    override fun openFitInSecondaryWindow(fitHandle: FitHandle) {
        windowManager.openFitInSecondaryWindow(fitHandle)
    }
}

/**
 * The key shortcuts of the windows that show fits.
 */
object FitWindowKeyShortcuts {
    /**
     * Copying the fit needs Command+Shift+C, which leaves plain Command+C alone; the other
     * shortcuts use Command only.
     */
    val CopyFitToClipboard = KeyShortcut(KeyboardModifierMatcher(command = true, shift = true), PhysicalKey(Key.C))
    val showDoctrinesWindow = KeyShortcut(KeyboardModifierMatcher.Command, PhysicalKey(Key.D))
    val showGraphsWindow = KeyShortcut(KeyboardModifierMatcher.Command, PhysicalKey(Key.G))
    val showMarketWindow = KeyShortcut(KeyboardModifierMatcher.Command, PhysicalKey(Key.M))
    val toggleUseTournamentRules = KeyShortcut(KeyboardModifierMatcher.Command, PhysicalKey(Key.T))
}
