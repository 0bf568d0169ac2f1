/*
 * Records whether a saved window is closed, or open together with its window settings.
 */
package ixlavik

import androidx.compose.runtime.Stable

sealed interface SimpleSavedWindowState {
    @Stable
    data object Closed : SimpleSavedWindowState

    @Stable
    class Open(val windowSettings: IxlavikSettings.WindowSettings) : IxlavikWindowInfo(), SimpleSavedWindowState
}
