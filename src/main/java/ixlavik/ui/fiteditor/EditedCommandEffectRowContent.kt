/*
 * Renders a grid row for picking a fit as a remote effect: commanding-fit suggestions for the
 * current fit are wrapped as fit selections and passed to a selector row, which reports the pick
 * or a cancellation.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import compose.widgets.GridScope
import ixlavik.fits.FitHandle
import ixlavik.utils.AutoSuggest

internal object EditedCommandEffectRowContent : EditedRemoteEffectRow<RemoteEffectSelection.Fit> {

  @Composable
  override fun content(scope: GridScope.GridRowScope,
                       onRemoteEffectSelected: (RemoteEffectSelection.Fit) -> Unit,
                       onEditingCancelled: () -> Unit) {
    with(scope) {
      val commandFitsAutoSuggest: AutoSuggest<FitHandle> =
        rememberCommandingFitsAutoSuggest(LocalFit.current)
      // Wraps the suggested commanding fits into fit selections
      val fitSelectionAutoSuggest: AutoSuggest<RemoteEffectSelection.Fit> =
        remember(commandFitsAutoSuggest) {
          // A null result from the source suggester stays null rather than becoming an empty list.
          AutoSuggest { query ->
            commandFitsAutoSuggest(query)?.map { RemoteEffectSelection.Fit(it) }
          }
        }
      RemoteEffectSelectorRow(
        "Command fit name",
        fitSelectionAutoSuggest,
        onRemoteEffectSelected,
        onEditingCancelled,
      )
    }
  }
}
