/*
 * Remembers either a single module slot index or a list of indices.
 */
package ixlavik.ui.fiteditor

internal sealed interface SavedModuleSlotGroup {
    class Single(
        val slotIndex: Int,
    ) : SavedModuleSlotGroup
    class Multi(
        val slotIndices: List<Int>,
    ) : SavedModuleSlotGroup
}
