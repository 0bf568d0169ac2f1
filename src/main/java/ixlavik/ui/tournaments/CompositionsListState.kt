/*
 * Holds the UI state for one tournament's list of compositions: the compositions shown, the scroll
 * state, a selection model over that same list, and the composition being renamed, if any.
 */
package ixlavik.ui.tournaments

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import compose.widgets.SingleItemListSelectionModel

import ixlavik.tournaments.Composition
import ixlavik.tournaments.Tournament

internal class CompositionsListState(
  val tournament: Tournament,
  val compositions: List<Composition>,
  val lazyListState: LazyListState,
  val isQueryEmpty: Boolean
) {
  /**
   * Built once, from the list given to the constructor.
   */
  val selectionModel = SingleItemListSelectionModel(compositions)
  /**
   * Kept in Compose state so that changing it causes recomposition. Null means no rename is in
   * progress.
   */
  var compositionBeingRenamed: Composition? by mutableStateOf(null)
}
