/*
 * Returns a pointer-event handler that ignores the event itself and makes the given item type the
 * one being edited.
 */
package ixlavik.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEvent
import eve.data.EveItemType

fun selectItemTypeOnPointer(
    itemType: EveItemType,
    editedItemTypeState: MutableState<EveItemType?>,
): (PointerEvent) -> Unit {
    return {
        editedItemTypeState.value = itemType
    }
}
