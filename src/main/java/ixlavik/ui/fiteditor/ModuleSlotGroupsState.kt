/*
 * Holds each rack's module slot groups as Compose snapshot state, one list per entry of
 * MODULE_RACK_ORDER. The lists are built at construction from the saved groupWeapons flag, and
 * toggling the flag writes it back to the saved state and rebuilds every rack. Callers may also
 * replace a single rack's groups through set.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList

import eve.data.ModuleSlotType

import ixlavik.fitting.Fit
import ixlavik.utils.onSet

@Stable
public class ModuleSlotGroupsState(
    private val fit: Fit,
    private val savedFitState: FitEditorFitSavedState,
) {

    // Saves the choice and regroups every rack when weapon grouping is toggled
    public var groupWeapons: Boolean by mutableStateOf(savedFitState.groupWeapons).onSet { groupWeapons ->
        savedFitState.groupWeapons = groupWeapons
        // Index order matches slotGroupsByRackIndex, so each rack is regrouped in place.
        MODULE_RACK_ORDER.forEachIndexed { index, slotType ->
            slotGroupsByRackIndex[index] = moduleGrouping(fit, slotType, groupWeapons)
        }
    }

    /**
     * This initializer reads groupWeapons, which is declared above, so it already holds the saved
     * value.
     */
    private val slotGroupsByRackIndex = MODULE_RACK_ORDER
        .map { moduleGrouping(fit, it, groupWeapons) }
        .toMutableStateList()

    public operator fun get(rackIndex: Int): List<ModuleSlotGroup> = slotGroupsByRackIndex[rackIndex]

    /**
     * indexOf gives -1 for a slot type missing from MODULE_RACK_ORDER, and the list access then
     * throws.
     */
    public operator fun get(slotType: ModuleSlotType): List<ModuleSlotGroup> =
        slotGroupsByRackIndex[MODULE_RACK_ORDER.indexOf(slotType)]

    public operator fun set(rackIndex: Int, groups: List<ModuleSlotGroup>) {
        slotGroupsByRackIndex[rackIndex] = groups
    }

    /**
     * Groups come out in rack order, followed by their order within each rack.
     */
    public fun all(): List<ModuleSlotGroup> = slotGroupsByRackIndex.flatten()
}
