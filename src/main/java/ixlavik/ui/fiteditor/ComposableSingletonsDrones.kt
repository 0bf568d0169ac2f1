/*
 * Supplies the drone-slot icon and the placeholder row for an empty drone slot.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable

import compose.widgets.GridScope

import ixlavik.ui.Icons

internal object ComposableSingletonsDrones {
  internal val droneSlotIcon: @Composable () -> Unit =
    {
      Icons.DroneSlot()
    }

  internal val emptyDroneRowContent: @Composable GridScope.GridRowScope.() -> Unit =
    @Composable fun GridScope.GridRowScope.() {
      // Passes droneSlotIcon as the image, so the empty row shows that same icon.
      EmptyRowContent(text = "Empty drone slot", image = droneSlotIcon)
    }
}
