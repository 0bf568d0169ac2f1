/*
 * Replaces the shared selection with the new fits, and clearing it first deselects any fit missing
 * from the new list.
 */
package ixlavik.ui

import kotlinx.coroutines.CoroutineScope
import ixlavik.storage.StoredFit

class ImportFitsSelectionUpdate(
    private val selectedFits: MutableSet<StoredFit>,
    private val newFits: List<StoredFit>): suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        selectedFits.clear()
        selectedFits.addAll(newFits)
    }
}
