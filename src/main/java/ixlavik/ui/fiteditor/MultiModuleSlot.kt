/*
 * Groups several slot indices of one slot type in a fit and keeps them sorted, so the first index
 * is always the lowest. The list is Compose state, so adding or removing indices can trigger
 * recomposition.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Stable
import androidx.compose.runtime.toMutableStateList

import eve.data.ModuleSlotType

import ixlavik.fitting.Fit

@Stable
class MultiModuleSlot(
    fit: Fit,
    override val slotType: ModuleSlotType,
    slotIndices: Collection<Int>,
) : ModuleSlotGroup(fit) {
    /**
     * The list is sorted at construction because addSlot's binary search relies on that order.
     */
    override val slotIndices: MutableList<Int> =
        slotIndices.toMutableStateList().apply { sort() }

    // Inserts the index keeping the list sorted; an index already present is ignored
    fun addSlot(index: Int) {
        val addedIndex = slotIndices.binarySearch(index)
        if (addedIndex < 0) {
            // For a missing index, binarySearch returns -(insertionPoint + 1). For example, adding
            // 4 to [1, 3, 5] gives -3, so 4 goes in at position 2.
            slotIndices.add(-addedIndex - 1, index)
        }
    }

    fun removeSlot(index: Int) {
        slotIndices.remove(index)
    }

    /**
     * first() throws if every index has been removed.
     */
    override val firstSlotIndex: Int
        get() = slotIndices.first()

    override val slotCount: Int
        get() = slotIndices.size

    /**
     * Equality and hash depend on the current indices, so they change as slots are added or
     * removed.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MultiModuleSlot) return false
        return fit == other.fit &&
                slotIndices == other.slotIndices &&
                slotType == other.slotType
    }

    override fun hashCode(): Int {
        var result = fit.hashCode()
        result = 31 * result + slotType.hashCode()
        result = 31 * result + slotIndices.hashCode()
        return result
    }
}
