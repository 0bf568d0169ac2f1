/*
 * Returns a click handler that makes the given item type the one being edited.
 */
package ixlavik.ui.settings

import androidx.compose.runtime.MutableState
import eve.data.EveItemType

fun selectItemTypeOnClick(
    itemType: EveItemType,
    editedItemTypeState: MutableState<EveItemType?>,
): () -> Unit {
    return {
        editedItemTypeState.value = itemType
    }
}
