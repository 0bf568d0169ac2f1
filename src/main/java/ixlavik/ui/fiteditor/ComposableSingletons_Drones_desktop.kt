package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

import compose.widgets.GridScope

import ixlavik.ui.Icons

internal object `ComposableSingletons$Drones_desktopKt` {
  internal val `lambda$-1595593752`: @Composable () -> Unit =
    composableLambdaInstance(-1595593752, false, @Composable {
      Icons.DroneSlot()
    }) as @Composable () -> Unit

  internal val `lambda$-1423635639`: @Composable GridScope.GridRowScope.() -> Unit =
    composableLambdaInstance(-1423635639, false, @Composable fun GridScope.GridRowScope.() {
      // The empty drone row also shows the drone slot icon defined above, unlike the booster and
      // cargo placeholders, which pass only a title.
      EmptyRowContent(text = "Empty drone slot", image = `lambda$-1595593752`)
    }) as @Composable GridScope.GridRowScope.() -> Unit
}
