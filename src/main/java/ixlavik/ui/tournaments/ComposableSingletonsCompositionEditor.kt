/*
 * Holds composable lambdas that the composition editor uses for its add, remove and copy icons,
 * ship suggestion rows, fit choice rows and notes label; as fields of an object, each lambda is
 * created once and reused.
 */
package ixlavik.ui.tournaments

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import eve.data.types.ShipType
import ixlavik.fits.FitHandle
import ixlavik.ui.Icons
import ixlavik.ui.shortName
import ixlavik.ui.fiteditor.DefaultSuggestedEveItemTypeIcon

// Shared composable lambdas used by the composition editor.
object ComposableSingletonsCompositionEditor {

  internal val addIcon: @Composable () -> Unit = { Icons.Add() }

  internal val removeIcon: @Composable () -> Unit = { Icons.Remove() }

  internal val copyWithOptionsIcon: @Composable () -> Unit = { Icons.CopyWithOptions() }

  /**
   * Ignores the String argument and places the ship's icon, then its short name, in the caller's
   * row.
   */
  internal val shipSuggestionContent: @Composable RowScope.(ShipType, String) -> Unit =
    { item, _ ->
      DefaultSuggestedEveItemTypeIcon(item)
      Text(item.shortName())
    }

  /**
   * A null fit shows the text None; the String argument is ignored.
   */
  internal val fitChoiceContent: @Composable RowScope.(FitHandle?, String) -> Unit =
      { fit, _ ->
        Text(text = fit?.name ?: "None")
      }

  internal val notesLabel: @Composable () -> Unit = {
    Text(text = "Notes")
  }

}
