/*
 * Identifies one damage graph window by the composition it shows.
 */
package ixlavik.ui.tournaments

import androidx.compose.runtime.Stable
import ixlavik.IxlavikWindowInfo
import ixlavik.tournaments.Composition

@Stable
data class CompositionDamageGraphWindowState(val composition: Composition) : IxlavikWindowInfo()
