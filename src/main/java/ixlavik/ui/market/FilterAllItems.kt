/*
 * Replaces the produced value with the suggestions for the current search text as a set, so
 * duplicates collapse, and a null suggestion list gives null rather than an empty set.
 */
package ixlavik.ui.market

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope

import eve.data.EveItemType

internal suspend fun ProduceStateScope<Set<EveItemType>?>.filterAllItems(
    allItemsAutoSuggest: suspend (String) -> List<EveItemType>?,
    searchTextState: MutableState<String>,
) {
    val searchText = searchTextState.value
    val suggestions = allItemsAutoSuggest(searchText)
    value = suggestions?.toSet()
}
