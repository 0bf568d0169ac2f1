package ixlavik.ui.fiteditor

import androidx.compose.runtime.Stable
import eve.data.ModuleSlot
import eve.data.ModuleSlotType
import ixlavik.fitting.Fit
import ixlavik.fitting.items.Module

/**
 * A group of module slots of the same type. A [MultiModuleSlot] groups several slots together.
 *
 * @property slotType The [ModuleSlotType] which all slots in the group share.
 */
@Stable
public sealed class ModuleSlotGroup(
    public val fit: Fit,
) {
    public abstract val slotType: ModuleSlotType
    public abstract val slotIndices: List<Int>
    public abstract val firstSlotIndex: Int

    /**
     * Holds one entry per slot index, in slotIndices order; an empty slot gives null.
     */
    public val allModules: List<Module?>
        get() = slotIndices.map { fit.modules.inSlot(slotType, it) }

    /**
     * The module in the group's first slot. If null, that slot is empty.
     */
    public val repModule: Module?
        get() = fit.modules.inSlot(slotType, firstSlotIndex)

    public val slot: ModuleSlot
        get() = ModuleSlot(slotType, firstSlotIndex)

    /**
     * Returns the representative module of the group, throwing if there is none.
     */
    public fun requireRepModule(): Module = repModule ?: throw IllegalStateException("No representative module in group")

    public abstract val slotCount: Int

    /**
     * Is null for a single-slot group even though slotCount is still defined there.
     */
    public val slotCountOrNull: Int?
        get() = (this as? MultiModuleSlot)?.slotCount

    /** Returns true if the module in this group has a charge slot. */
    public fun hasChargeSlot(): Boolean = repModule?.canLoadCharges == true

    /**
     * Each subclass must define equality itself, because grouping code compares an updated group
     * with the current one to decide whether regrouping is needed.
     */
    public abstract override fun equals(other: Any?): Boolean
    public abstract override fun hashCode(): Int

    /**
     * Prints, for example, "3xModule [0, 1, 2]" for a three-slot group; single-slot groups omit
     * the count prefix.
     */
    override fun toString(): String = buildString {
        if (this@ModuleSlotGroup is MultiModuleSlot) {
            append(slotCount)
            append("x")
        }
        append(repModule ?: "Empty")
        append(" $slotIndices")
    }
}
