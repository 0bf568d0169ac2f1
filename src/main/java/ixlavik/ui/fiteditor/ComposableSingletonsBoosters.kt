/*
 * Holds composable lambdas for the fit editor's booster section, kept as object fields so every
 * caller gets the same instance. The suggested-booster row lays out the booster's icon, name, slot
 * name and, depending on a setting, its price. The other fields are small wrappers around shared
 * icon and empty-row drawing calls.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.outlined.Check
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

import compose.utils.HSpacer
import compose.widgets.GridScope

import eve.data.types.BoosterType

import ixlavik.IxlavikContext
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme

internal object ComposableSingletonsBoosters {
  // Row of a booster suggested in the item selector
  internal val suggestedBoosterContent: @Composable RowScope.(BoosterType, String) -> Unit =
    @Composable fun RowScope.(boosterType: BoosterType, unused: String) {
      DefaultSuggestedEveItemTypeIcon(boosterType)
      // Weight 1f lets the name take all leftover width, pushing the slot name and price to the
      // row's right end.
      Text(text = boosterType.name, modifier = Modifier.weight(weight = 1f))
      HSpacer(width = IxlavikTheme.spacing.medium)
      Text(text = slotName(boosterType))
      // The setting is read while composing, so the price column and its spacer appear or vanish
      // together.
      if (IxlavikContext.settings.prices.showInFitEditorSuggestedItems) {
        HSpacer(width = IxlavikTheme.spacing.medium)
        // A fixed width keeps end-aligned prices lined up from row to row.
        ItemPrice(eveItemType = boosterType, alignment = TextAlign.End, modifier =
            Modifier.width(width = IxlavikTheme.sizes.fitEditorSuggestedItemsPriceWidth))
      }
    }

  internal val enableAllIcon: @Composable () -> Unit =
    {
      Icons.EnableAll()
    }

  internal val disableAllIcon: @Composable () -> Unit =
    {
      Icons.DisableAll()
    }

  internal val checkIcon: @Composable () -> Unit =
    {
      Icon(imageVector = Icons.style.Check, contentDescription = null)
    }

  internal val emptyBoosterRowContent: @Composable GridScope.GridRowScope.() -> Unit =
    @Composable fun GridScope.GridRowScope.() {
      EmptyRowContent(text = "Empty booster slot")
    }
}
