// Stand-in for the UI helper library's selection models (`compose.widgets`:
// SingleItemSelectionModel, SingleItemListSelectionModel, rememberSingleItemSelectionModel,
// moveSelectionWithKeys), which no registry serves. The selection is snapshot state, so
// compositions and snapshotFlow react to it.
package compose.widgets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type

/**
 * The selection of at most one row, by index. Subclasses tell which indices can be selected; the
 * moves skip the others.
 */
open class SingleItemSelectionModel(initialSelectedIndex: Int? = null) {
    var selectedIndex: Int? by mutableStateOf(initialSelectedIndex)
        private set

    open fun getMaxSelectableIndex(): Int = Int.MAX_VALUE

    open fun isSelectable(index: Int): Boolean = true

    open fun selectIndex(index: Int) {
        if (index in 0..getMaxSelectableIndex() && isSelectable(index)) selectedIndex = index
    }

    open fun deselectIndex(index: Int) {
        if (selectedIndex == index) selectedIndex = null
    }

    open fun clearSelection() {
        selectedIndex = null
    }

    /** Selects the first selectable index of [indices]; returns whether the selection changed. */
    private fun selectFirstOf(indices: IntProgression): Boolean {
        val index = indices.firstOrNull { isSelectable(it) } ?: return false
        if (index == selectedIndex) return false
        selectIndex(index)
        return selectedIndex == index
    }

    open fun selectPrevious(): Boolean = selectedIndex.let {
        if (it == null) selectLast() else selectFirstOf(it - 1 downTo 0)
    }

    open fun selectNext(): Boolean = selectedIndex.let {
        if (it == null) selectFirst() else selectFirstOf(it + 1..getMaxSelectableIndex())
    }

    open fun selectFirst(): Boolean = selectFirstOf(0..getMaxSelectableIndex())

    open fun selectLast(): Boolean = selectFirstOf(getMaxSelectableIndex() downTo 0)
}

/** A selection of one item of [items]. */
class SingleItemListSelectionModel<T>(private val items: List<T>) : SingleItemSelectionModel() {
    override fun getMaxSelectableIndex() = items.lastIndex

    fun selectedItem(): T? = selectedIndex?.let { items.getOrNull(it) }

    fun selectItem(item: T) {
        val index = items.indexOf(item)
        if (index >= 0) selectIndex(index)
    }
}

/** A selection of one of [items], renewed when the list changes. */
@Composable
fun <T> rememberSingleItemSelectionModel(items: List<T>): SingleItemListSelectionModel<T> =
    remember(items) { SingleItemListSelectionModel(items) }

/** A selection of one of [indices], renewed when they change. */
@Composable
fun rememberSingleItemSelectionModel(indices: IntRange): SingleItemSelectionModel = remember(indices) {
    object : SingleItemSelectionModel() {
        override fun getMaxSelectableIndex() = indices.last
        override fun isSelectable(index: Int) = index in indices
    }
}

/**
 * While the element has focus, the arrow keys move [selectionModel]'s selection by one, Page Up and
 * Page Down by [itemsInPage], and Home and End to either end.
 */
fun Modifier.moveSelectionWithKeys(
    selectionModel: SingleItemSelectionModel,
    itemsInPage: () -> Int = { 10 },
): Modifier = onKeyEvent { event ->
    if (event.isCtrlPressed || event.isMetaPressed || event.isAltPressed || event.isShiftPressed) return@onKeyEvent false
    val move: (() -> Boolean)? = when (event.key) {
        Key.DirectionUp -> selectionModel::selectPrevious
        Key.DirectionDown -> selectionModel::selectNext
        Key.PageUp -> { { (1..itemsInPage()).count { selectionModel.selectPrevious() } > 0 } }
        Key.PageDown -> { { (1..itemsInPage()).count { selectionModel.selectNext() } > 0 } }
        Key.MoveHome -> selectionModel::selectFirst
        Key.MoveEnd -> selectionModel::selectLast
        else -> null
    }
    if (move != null && event.type == KeyEventType.KeyDown) move()
    move != null
}
