/*
 * Registers the window hosting a fit with the window manager as a secondary fit window when this
 * enters composition.
 */
package ixlavik.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.window.FrameWindowScope
import ixlavik.IxlavikWindowManager
import ixlavik.fits.FitHandle

@Composable
fun FrameWindowScope.registerFitWindow(
    windowManager: IxlavikWindowManager,
    fitHandle: FitHandle
) {
    // Keyed on both arguments, so registration runs again only when either one changes, not on
    // every recomposition.
    LaunchedEffect(windowManager, fitHandle) {
        windowManager.registerSecondaryFitWindow(fitHandle, window)
    }
}
