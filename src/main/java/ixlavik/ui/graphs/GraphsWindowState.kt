/*
 * Models the graphs window as either closed or open. The open state keeps its window settings
 * fixed, while the selected pane and the initial fit are Compose state, so changing them
 * recomposes any readers.
 */
package ixlavik.ui.graphs

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ixlavik.IxlavikSettings
import ixlavik.IxlavikWindowInfo
import ixlavik.fits.FitHandle

@Stable
sealed interface GraphsWindowState {

    @Stable
    data object Closed : GraphsWindowState

    @Stable
    class Open(
        pane: GraphsWindowPane,
        initialDisplayedFit: FitHandle?,
        val windowSettings: IxlavikSettings.WindowSettings,
    ) : IxlavikWindowInfo(), GraphsWindowState {
        /**
         * The constructor arguments only seed these state holders, and later changes are made by
         * assigning to the properties.
         */
        var pane by mutableStateOf(pane)
        var initialDisplayedFit by mutableStateOf(initialDisplayedFit)
    }
}
