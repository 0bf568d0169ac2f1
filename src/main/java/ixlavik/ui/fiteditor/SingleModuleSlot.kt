/*
 * Presents one slot of a fit as a ModuleSlotGroup whose index list, first index and count all
 * describe that one slot. Equality and the hash use the fit, slot type and index, so two instances
 * for the same slot compare equal.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Stable
import eve.data.ModuleSlotType
import ixlavik.fitting.Fit

/**
 * A group of just one module slot.
 */
@Stable
class SingleModuleSlot(
    fit: Fit,
    override val slotType: ModuleSlotType,
    val slotIndex: Int,
) : ModuleSlotGroup(fit) {
    override val slotIndices: List<Int> = listOf(slotIndex)

    override val firstSlotIndex: Int
        get() = slotIndex

    override val slotCount: Int
        get() = 1

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SingleModuleSlot) return false
        return fit == other.fit && slotType == other.slotType && slotIndex == other.slotIndex
    }

    override fun hashCode(): Int {
        var result = fit.hashCode()
        result = 31 * result + slotType.hashCode()
        result = 31 * result + slotIndex
        return result
    }
}
