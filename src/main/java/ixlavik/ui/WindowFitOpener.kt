/*
 * Opens fits through the window manager, either in the main window, where it also sets a shared
 * flag requesting editor focus, or in a secondary window.
 */
package ixlavik.ui

import androidx.compose.runtime.MutableState
import ixlavik.IxlavikWindowManager
import ixlavik.fits.FitHandle

class WindowFitOpener(
    private val windowManager: IxlavikWindowManager,
    private val requestFocusForFitEditor: MutableState<Boolean>,
) : FitOpener {

    override val canOpenFitsInCurrentWindow = true

    override fun openFitInCurrentWindow(fitHandle: FitHandle) {
        windowManager.showFitInMainWindow(fitHandle)
        requestFocusForFitEditor.value = true
    }

    override fun openFitInSecondaryWindow(fitHandle: FitHandle) {
        windowManager.openFitInSecondaryWindow(fitHandle)
    }
}
