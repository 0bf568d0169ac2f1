/*
 * Renders the fit at a given list index as a row, marking it as selected when the shared set
 * contains it and adding or removing it when the row's toggle reports a new state.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.Modifier
import ixlavik.storage.StoredFit

class FitSelectionItemContent(
    private val items: List<StoredFit>,
    private val selectedFits: MutableSet<StoredFit>) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val fit = items[index]
        // Keyed on the fit, so a row reused for another index recomputes membership rather than
        // keeping the previous fit's flag.
        val selected by remember(fit) { derivedStateOf(structuralEqualityPolicy()) { fit in selectedFits } }
        FitListItem(
            fit,
            selected,
            { flag ->
                if (flag) selectedFits.add(fit)
                else selectedFits.remove(fit)
            },
            Modifier.fillMaxWidth()
        )
    }
}
