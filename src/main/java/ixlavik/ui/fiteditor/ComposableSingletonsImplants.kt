/*
 * Shared composable lambdas for implant rows: a placeholder for an empty slot, and a suggestion
 * row for either an implant type or an implant set, optionally followed by a price.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

import compose.utils.HSpacer
import compose.widgets.GridScope

import eve.data.ImplantSet
import eve.data.types.ImplantType

import ixlavik.IxlavikContext
import ixlavik.ui.IxlavikTheme

internal val emptyImplantRowContent: @Composable GridScope.GridRowScope.() -> Unit = {
  EmptyRowContent(text = "Empty implant slot")
}

/**
 * The item is typed Any, so any value that is neither ImplantType nor ImplantSet draws no icon or
 * text, but still gets a null price when prices are shown.
 */
internal val suggestedImplantContent: @Composable RowScope.(Any, String) -> Unit = { itemType, _ ->
  when (itemType) {
    is ImplantType -> {
      DefaultSuggestedEveItemTypeIcon(itemType)

      // Weight 1 lets the name fill the remaining width, which pushes the slot name and price to
      // the row's end.
      SuggestedImplantText(itemType, Modifier.weight(1f))

      HSpacer(IxlavikTheme.spacing.medium)
      Text(slotName(itemType))
    }
    is ImplantSet -> {
      DefaultSuggestedIconContainer {
        ImplantSetIcon(Modifier.fillMaxSize())
      }

      SuggestedImplantSetText(itemType, Modifier.weight(1f))
    }
  }

  if (IxlavikContext.settings.prices.showInFitEditorSuggestedItems) {
    HSpacer(IxlavikTheme.spacing.medium)

    // When eveItemPrices is null, Price receives null; a set is priced from its implant types.
    val prices = IxlavikContext.eveItemPrices
    Price(
      when (itemType) {
        is ImplantType -> prices?.priceInfoOf(itemType)
        is ImplantSet -> prices?.priceInfoOf(itemType.implantTypes)
        else -> null
      },
      TextAlign.End,
      Modifier.width(IxlavikTheme.sizes.fitEditorSuggestedItemsPriceWidth),
    )
  }
}
