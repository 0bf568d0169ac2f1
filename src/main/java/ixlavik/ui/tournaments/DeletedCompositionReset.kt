package ixlavik.ui.tournaments

import ixlavik.tournaments.Composition

/** Clear a selected [Composition] when it is marked as deleted. */
suspend fun Composition?.clearSelectionIfDeleted(setComposition: (Composition?) -> Unit) {
    // A null selection or one not marked deleted leaves the selection unchanged.
    if (this != null && deleted) {
        setComposition(null)
    }
}
