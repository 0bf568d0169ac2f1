/*
 * Returns the fits matching the current query text, or the full list whenever the search returns
 * null instead of a result.
 */
package ixlavik.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ixlavik.storage.StoredFit
import ixlavik.utils.StringSearch

class FitSearchResults(
    private val fitSearch: StringSearch<StoredFit>,
    private val allFits: List<StoredFit>,
    private val queryState: MutableState<String>)
    : suspend (CoroutineScope) -> List<StoredFit> {

    override suspend fun invoke(scope: CoroutineScope): List<StoredFit> =
        fitSearch.query(queryState.value) ?: allFits
}
