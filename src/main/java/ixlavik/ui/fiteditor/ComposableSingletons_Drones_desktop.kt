package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable

import compose.widgets.GridScope

import ixlavik.ui.Icons

internal object `ComposableSingletons$Drones_desktopKt` {
  internal val `lambda$-1595593752`: @Composable () -> Unit =
    {
      Icons.DroneSlot()
    }

  internal val `lambda$-1423635639`: @Composable GridScope.GridRowScope.() -> Unit =
    @Composable fun GridScope.GridRowScope.() {
      // The empty drone row also shows the drone slot icon defined above, unlike the booster and
      // cargo placeholders, which pass only a title.
      EmptyRowContent(text = "Empty drone slot", image = `lambda$-1595593752`)
    }
}
