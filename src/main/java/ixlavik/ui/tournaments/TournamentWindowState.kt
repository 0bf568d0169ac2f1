/*
 * Models a tournament window as either closed or open, with only the open state holding data.
 */
package ixlavik.ui.tournaments

import androidx.compose.runtime.Stable

import ixlavik.IxlavikSettings
import ixlavik.IxlavikWindowInfo
import ixlavik.tournaments.TournamentDescriptor

sealed interface TournamentWindowState {
    @Stable
    data object Closed : TournamentWindowState

    /**
     * Open inherits from IxlavikWindowInfo the window property that bindWindow assigns.
     */
    @Stable
    class Open(
        val tournamentDescriptor: TournamentDescriptor,
        val windowSettings: IxlavikSettings.WindowSettings,
    ) : TournamentWindowState, IxlavikWindowInfo()
}
