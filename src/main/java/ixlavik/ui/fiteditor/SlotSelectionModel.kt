/*
 * Maps the fit editor's flat list of rows, in which each visible section adds a header row
 * followed by its own rows, onto structured selections that name a section and a position inside
 * it. The superclass holds the selected row index, and this class keeps a matching Selection in
 * step with it, so every change goes through setSelection. Sections are checked in the fixed order
 * of the sections list, and hidden sections add no rows. Row positions are recomputed from the fit
 * and the module slot groups on each call, so onSlotLayoutChanged must be called after the layout
 * changes for the stored row to match the list again.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf

import compose.widgets.SingleItemSelectionModel

import eve.data.ModuleSlotType
import eve.data.types.SubsystemType
import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum

import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.utils.associateWithIndex
import ixlavik.tournaments.areBoostersLegal
import ixlavik.tournaments.hasEnvironments

/**
 * Reads fit and moduleSlotGroups on every query instead of caching a layout, so row counts always
 * reflect their current contents.
 */
class SlotSelectionModel(
    private val fit: Fit,
    private val moduleSlotGroups: ModuleSlotGroupsState,
) : SingleItemSelectionModel() {
    /**
     * One block of rows. S identifies a row inside the block, and localSelectionAtRow and
     * rowOfSelection must be inverses over 0 until rowCount(). Row numbers here never include the
     * header row.
     */
    interface Section<S> {
        fun isVisible(): Boolean
        fun hasHeader(): Boolean
        fun rowCount(): Int
        fun localSelectionAtRow(rowIndex: Int): S
        fun rowOfSelection(selection: S): Int

        /**
         * Gives null for a hidden or empty section, which is how callers skip to another section.
         */
        fun firstLocalSelection(): S? {
            val rowCount = rowCount()
            return if (isVisible() && rowCount > 0) localSelectionAtRow(0)
            else null
        }
        fun lastLocalSelection(): S? {
            val rowCount = rowCount()
            return if (isVisible() && rowCount > 0) localSelectionAtRow(rowCount - 1)
            else null
        }
        /**
         * Gives null at the last row, so the caller moves on to the next section. The default
         * works through row numbers, and sections with richer selections can override it.
         */
        fun nextLocalSelection(selection: S): S? {
            val rowIndex = rowOfSelection(selection)
            return if (rowIndex < rowCount() - 1) localSelectionAtRow(rowIndex + 1)
            else null
        }
        fun prevLocalSelection(selection: S): S? {
            val rowIndex = rowOfSelection(selection)
            return if (rowIndex > 0) localSelectionAtRow(rowIndex - 1)
            else null
        }

        // When focusing a section, e.g. tabbing, where should focus go?
        fun localSelectionToJumpTo(): S?
    }

    /**
     * A list of items followed by one extra empty row, so rowCount is itemCount + 1. The local
     * selection is simply the row number. Because the empty row is last, jumping to such a section
     * lands on it. For example, 2 implants give rows 0, 1 and 2, and a jump selects row 2.
     */
    private abstract class SectionWithEmptySlot : Section<Int> {
        abstract fun itemCount(): Int

        override fun hasHeader(): Boolean =
            true

        override fun localSelectionAtRow(rowIndex: Int): Int =
            rowIndex
        override fun rowOfSelection(selection: Int): Int =
            selection

        override fun rowCount(): Int =
            itemCount() + 1

        override fun localSelectionToJumpTo(): Int? =
            lastLocalSelection()
    }

    /**
     * Pairs a section with a local selection. Sections are compared by identity, so the section
     * must be one of the objects in sections.
     */
    private class Selection<S>(val section: Section<S>, val localSelection: S) {
        override fun toString(): String = "$section: $localSelection"
    }

    private fun <S> Selection<S>.localRow() =
        section.rowOfSelection(localSelection)

    private fun <S> Section<S>.selectionAtRow(rowIndex: Int) =
        Selection(this, localSelectionAtRow(rowIndex))

    private fun <S> Section<S>.firstSelection() =
        firstLocalSelection()?.let { Selection(this, it) }
    private fun <S> Section<S>.lastSelection() =
        lastLocalSelection()?.let { Selection(this, it) }

    private fun <S> Selection<S>.prevInSection() =
        section.prevLocalSelection(localSelection)?.let { Selection(section, it) }
    private fun <S> Selection<S>.nextInSection() =
        section.nextLocalSelection(localSelection)?.let { Selection(section, it) }

    private fun <S> Section<S>.selectionToJumpTo() =
        localSelectionToJumpTo()?.let { Selection(this, it) }

    /**
     * Yields each visible section with the index of its first row. By default that is the header
     * row. With excludeHeader it is the first row after the header. Example: a visible tactical
     * mode and a high rack with 4 rows give 0 and 2 by default, or 1 and 3 with excludeHeader, and
     * the next section starts at 7 either way.
     */
    private fun sectionsWithFirstRowIndex(excludeHeader: Boolean = false) =
        sequence {
            var rowIndex = 0
            for (section in sections) {
                if (!section.isVisible()) continue
                val hasHeader = section.hasHeader()
                if (excludeHeader && hasHeader) rowIndex += 1
                yield(IndexedValue(rowIndex, section))
                val rowsSansHeader = section.rowCount()
                rowIndex += if (hasHeader && !excludeHeader) rowsSansHeader + 1 else rowsSansHeader
            }
        }

    /**
     * Finds the last visible section starting at or before index. A header row gives null, so
     * headers cannot be selected. Example: with the high rack header at 2, index 2 gives null and
     * index 5 gives local row 2.
     */
    private fun selectionAtRow(index: Int): Selection<*>? {
        val (firstRowIndex, section) =
            sectionsWithFirstRowIndex().takeWhile { index >= it.index }.lastOrNull() ?: return null
        val firstRealRowIndex = if (section.hasHeader()) firstRowIndex + 1 else firstRowIndex
        if (index < firstRealRowIndex) {
            return null
        } else {
            return section.selectionAtRow(index - firstRealRowIndex)
        }
    }

    /**
     * Walks the same layout as sectionsWithFirstRowIndex. It fails with an error when the
     * selection's section is hidden or is not in sections.
     */
    private fun rowOfSelection(selection: Selection<*>): Int {
        var rowIndex = 0
        for (section in sections) {
            if (!section.isVisible()) continue
            if (section.hasHeader()) rowIndex += 1
            if (section === selection.section) return rowIndex + selection.localRow()
            rowIndex += section.rowCount()
        }
        error("Unknown selection type or selection model internal error")
    }

    private var selection: Selection<*>? = null
    /**
     * Stores the structured selection before telling the superclass the row, so both always
     * describe the same row.
     */
    private fun setSelection(rowIndex: Int, selection: Selection<*>) {
        this.selection = selection
        super.selectIndex(rowIndex)
    }
    private fun setSelection(selection: Selection<*>) = setSelection(rowOfSelection(selection), selection)

    /**
     * Rows with no selection, such as headers, are ignored and leave the current selection in
     * place.
     */
    override fun selectIndex(index: Int) {
        val selection = selectionAtRow(index) ?: return
        setSelection(index, selection)
    }

    /**
     * Clears the structured selection only when the row being deselected is the selected one, so
     * deselecting another row keeps it.
     */
    override fun deselectIndex(index: Int) {
        if (index == this.selectedIndex) this.selection = null
        super.deselectIndex(index)
    }

    override fun clearSelection() {
        selection = null
        super.clearSelection()
    }

    /**
     * Returns whether the selection actually moved. It returns false for null or for the row
     * already selected, so callers can tell when navigation hit an edge.
     */
    private fun selectIfNotNullAndChanged(selection: Selection<*>?): Boolean {
        if (selection == null) {
            return false
        }
        val rowIndex = rowOfSelection(selection)
        if (rowIndex == selectedIndex) {
            return false
        }
        setSelection(rowIndex, selection)
        return true
    }

    /**
     * Uses each section's own first and last selections, which are null for hidden or empty
     * sections, so those are skipped.
     */
    private fun firstSelection(): Selection<*>? =
        sections.firstNotNullOfOrNull { it.firstSelection() }
    private fun lastSelection(): Selection<*>? =
        sections.asReversed().firstNotNullOfOrNull { it.lastSelection() }

    /**
     * Moves back inside the section first, and then to the last row of the nearest earlier visible
     * section. With no such row it falls back to the first row overall. At the very top this
     * returns the current row, so selectPrevious reports false.
     */
    private fun previousSelection(selection: Selection<*>): Selection<*>? {
        selection.prevInSection()?.let { return it }
        val sectionIndex = sections.indexOf(selection.section)
        val previousSectionSelection =
            (sectionIndex - 1 downTo 0).map { sections[it] }.firstNotNullOfOrNull { if (it.isVisible()) it.lastSelection() else null }
        return previousSectionSelection ?: firstSelection()
    }
    /**
     * The mirror of previousSelection. At the end of the list it falls back to the last row
     * overall, which leaves selectNext returning false.
     */
    private fun nextSelection(selection: Selection<*>): Selection<*>? {
        selection.nextInSection()?.let { return it }
        val sectionIndex = sections.indexOf(selection.section)
        val nextSectionSelection =
            (sectionIndex + 1..sections.lastIndex).map { sections[it] }.firstNotNullOfOrNull { if (it.isVisible()) it.firstSelection() else null }
        return nextSectionSelection ?: lastSelection()
    }

    private fun previousSelection(): Selection<*>? = selection?.let { previousSelection(it) }
    private fun nextSelection(): Selection<*>? = selection?.let { nextSelection(it) }

    /**
     * Ignores the position inside the current section and goes straight to the neighbouring
     * section's last row. It returns null when nothing is selected.
     */
    private fun previousSectionSelection(): Selection<*>? {
        val sectionIndex = sections.indexOf(selection?.section ?: return null)
        val previousSectionSelection =
            (sectionIndex - 1 downTo 0).map { sections[it] }.firstNotNullOfOrNull { if (it.isVisible()) it.lastSelection() else null }
        return previousSectionSelection ?: firstSelection()
    }
    private fun nextSectionSelection(): Selection<*>? {
        val sectionIndex = sections.indexOf(selection?.section ?: return null)
        val nextSectionSelection =
            (sectionIndex + 1..sections.lastIndex).map { sections[it] }.firstNotNullOfOrNull { if (it.isVisible()) it.firstSelection() else null }
        return nextSectionSelection ?: lastSelection()
    }

    override fun selectPrevious(): Boolean = selectIfNotNullAndChanged(previousSelection())
    override fun selectNext(): Boolean = selectIfNotNullAndChanged(nextSelection())
    /**
     * Paging moves a whole section at a time, and itemsInPage is not used.
     */
    fun selectPreviousPage(itemsInPage: Int): Boolean = selectPreviousSection()
    fun selectNextPage(itemsInPage: Int): Boolean = selectNextSection()
    override fun selectFirst(): Boolean = selectIfNotNullAndChanged(firstSelection())
    override fun selectLast(): Boolean = selectIfNotNullAndChanged(lastSelection())

    // Select the last row of the previous visible section (or the first row of the next visible section),
    // falling back to the first (or last) row overall
    fun selectPreviousSection(): Boolean = selectIfNotNullAndChanged(previousSectionSelection())
    fun selectNextSection(): Boolean = selectIfNotNullAndChanged(nextSectionSelection())
    /**
     * Hidden sections and sections with nothing to jump to return false without changing the
     * selection.
     */
    fun jumpToSection(section: Section<*>): Boolean {
        if (!section.isVisible()) return false
        val selection = section.selectionToJumpTo() ?: return false
        return selectIfNotNullAndChanged(selection)
    }

    /**
     * The cast makes this fail when no rack section has the slot type. The four rack sections
     * cover the first four entries of MODULE_RACK_ORDER.
     */
    private fun moduleRackSection(slotType: ModuleSlotType) =
        sections.find { it is ModuleRackSection && it.slotType == slotType } as ModuleRackSection
    /**
     * Always selects the module row of the group, never its charge row, and recomputes its row
     * from the current layout.
     */
    private fun selectModuleSlot(slotGroup: ModuleSlotGroup) {
        val section = moduleRackSection(slotGroup.slotType)
        setSelection(Selection(section, section.Selection(slotGroup, isCharge = false)))
    }

    // If the next selection is a charge slot, select the *next* primary slot
    fun selectNextPrimaryRow() {
        val nextSelection = nextSelection() ?: return
        if (nextSelection.localSelection !is ModuleRackSection.Selection || !nextSelection.localSelection.isCharge)
            setSelection(nextSelection)
        else
            setSelection(nextSelection(nextSelection) ?: return)
    }

    fun onGroupAssembled(newGroup: MultiModuleSlot) = selectModuleSlot(newGroup)
    /**
     * After a group is split apart, selects whichever group now holds its first slot. The !!
     * requires that slot to belong to some group in the same rack.
     */
    fun onGroupDisbanded(disbandedGroup: MultiModuleSlot) {
        val rackIndex = MODULE_RACK_ORDER.indexOf(disbandedGroup.slotType)
        val slotIndexToSelect = disbandedGroup.slotIndices.first()
        val newSelectedGroup =
            moduleSlotGroups[rackIndex].find { slotIndexToSelect in it.slotIndices }!!
        selectModuleSlot(newSelectedGroup)
    }
    fun onSlotAddedToGroup(group: MultiModuleSlot, slotIndex: Int) = selectModuleSlot(group)
    fun onSlotRemovedFromGroup(group: MultiModuleSlot, slotIndex: Int) = selectModuleSlot(group)
    // If the selected slot group no longer exists, select the last group in its rack,
    // or another section if the rack is now empty
    fun onSlotLayoutChanged() {
        val selection = selection ?: return
        if (selection.section is ModuleRackSection) {
            val localSelection = selection.localSelection as ModuleRackSection.Selection
            val groupInRack = moduleSlotGroups[selection.section.rackIndex]
            if (localSelection.slotGroup !in groupInRack) {
                if (groupInRack.isNotEmpty()) selectModuleSlot(groupInRack.last())
                else selectPreviousSection() || selectNextSection()
                return
            }
        }
        if (!selection.section.isVisible()) {
            selectPreviousSection() || selectNextSection()
            return
        }
        // Recompute the row of the selection, as the layout may have changed
        setSelection(selection)
    }

    val HighSlotsSection: Section<*> = ModuleRackSection(0)
    val MediumSlotsSection: Section<*> = ModuleRackSection(1)
    val LowSlotsSection: Section<*> = ModuleRackSection(2)
    val RigsSection: Section<*> = ModuleRackSection(3)
    /**
     * One rack of module slot groups. Each group takes one row, plus a charge row straight after
     * it when hasChargeSlot. The section is visible only while the rack has groups.
     */
    private inner class ModuleRackSection(val rackIndex: Int) : Section<ModuleRackSection.Selection> {
        val slotType: ModuleSlotType
            get() = MODULE_RACK_ORDER[rackIndex]
        inner class Selection(val slotGroup: ModuleSlotGroup, val isCharge: Boolean) {
            override fun toString(): String = "$slotGroup, isCharge: $isCharge"
        }
        private val slotGroupsInSection
            get() = moduleSlotGroups[rackIndex]

        override fun isVisible() = slotGroupsInSection.isNotEmpty()
        override fun hasHeader() = true

        override fun rowCount(): Int =
            slotGroupsInSection.size + slotGroupsInSection.count { it.hasChargeSlot() }
        // Walks the rows from the top, first stepping onto a group's charge row when it has one
        // and then onto the next group. Example: groups A (charge), B and C (charge) give rows A,
        // A charge, B, C, C charge, so row 3 is C and not a charge row.
        override fun localSelectionAtRow(rowIndex: Int): Selection {
            var slotGroupIndex = 0
            var isChargeSlot = false
            for (curRowIndex in 0 until rowIndex) {
                val slotGroup = slotGroupsInSection[slotGroupIndex]
                if (slotGroup.hasChargeSlot() && !isChargeSlot) isChargeSlot = true
                else {
                    isChargeSlot = false
                    slotGroupIndex++
                }
            }
            return Selection(slotGroupsInSection[slotGroupIndex], isChargeSlot)
        }
        // The inverse walk adds 2 rows for each earlier group with a charge slot and 1 for each
        // other group. With the groups above, C's charge row is 2 + 1 + 1 = 4. Groups are found by
        // equality with the stored slotGroup.
        override fun rowOfSelection(selection: Selection): Int {
            var rowIndex = 0
            var slotGroupIndex = 0
            while (slotGroupsInSection[slotGroupIndex] != selection.slotGroup) {
                rowIndex += if (slotGroupsInSection[slotGroupIndex].hasChargeSlot()) 2 else 1
                slotGroupIndex++
            }
            if (selection.isCharge) rowIndex += 1
            return rowIndex
        }

        override fun firstLocalSelection() = slotGroupsInSection.firstOrNull()?.let { Selection(it, false) }
        // The last row of the rack is the charge row of the last group when that group has one.
        override fun lastLocalSelection() = slotGroupsInSection.lastOrNull()?.let { Selection(it, it.hasChargeSlot()) }
        // From a module row, the charge row of the same group comes next if there is one. From a
        // charge row, the next group's module row comes next.
        override fun nextLocalSelection(selection: Selection): Selection? {
            if (!selection.isCharge && selection.slotGroup.hasChargeSlot())
                return Selection(selection.slotGroup, true)
            val index = slotGroupsInSection.indexOf(selection.slotGroup)
            if (index == slotGroupsInSection.lastIndex) return null
            return Selection(slotGroupsInSection[index + 1], false)
        }
        override fun prevLocalSelection(selection: Selection): Selection? {
            if (selection.isCharge)
                return Selection(selection.slotGroup, false)
            val index = slotGroupsInSection.indexOf(selection.slotGroup)
            if (index == 0) return null
            val prevSlotGroup = slotGroupsInSection[index - 1]
            return Selection(prevSlotGroup, prevSlotGroup.hasChargeSlot())
        }

        override fun localSelectionToJumpTo(): Selection? =
            // Prefer the first empty slot if that exists, or just the last option in the rack
            (slotGroupsInSection.firstOrNull { it.repModule == null }
             ?: slotGroupsInSection.lastOrNull())?.let { Selection(it, false) }

        // Gives the first row of each group in the whole list, followed by one index just past the
        // rack. Example: firstRowIndex 3 and the groups above give [3, 5, 6, 8].
        fun moduleSlotRowIndices(firstRowIndex: Int): List<Int> =
            buildList {
                var rowIndex = firstRowIndex
                for (slotGroup in slotGroupsInSection) {
                    add(rowIndex)
                    rowIndex += if (slotGroup.hasChargeSlot()) 2 else 1
                }
                // Also add the row index following the last slot group
                add(rowIndex)
            }

        override fun toString(): String = slotType.toString()
    }

    /**
     * Takes row numbers that skip the header, so the index is the rack's first group row. The cast
     * is valid because only ModuleRackSection instances pass the filter.
     */
    @Suppress("UNCHECKED_CAST")
    private fun moduleSectionWithFirstRowIndex(slotType: ModuleSlotType) =
        sectionsWithFirstRowIndex(excludeHeader = true)
            .first { (_, section) -> section is ModuleRackSection && section.slotType == slotType }
            as IndexedValue<ModuleRackSection>

    /**
     * One derived state per slot type that maps each row index from moduleSlotRowIndices to its
     * position in that list. It is recomputed when the Compose state read inside it changes.
     */
    private val rowIndexToModuleSlotIndexByRack: ValueByEnum<ModuleSlotType, State<Map<Int, Int>>> =
        valueByEnum { slotType: ModuleSlotType ->
            derivedStateOf {
                val (firstRowIndex, section) = moduleSectionWithFirstRowIndex(slotType)
                section.moduleSlotRowIndices(firstRowIndex).associateWithIndex()
            }
        }
    fun rowIndexToModuleSlotIndexState(slotType: ModuleSlotType) =
        rowIndexToModuleSlotIndexByRack[slotType]
    /**
     * slotIndex is a position in moduleSlotRowIndices, and selectIndex selects the row found
     * there.
     */
    fun selectModuleSlot(slotType: ModuleSlotType, slotIndex: Int) {
        val (firstRowIndex, section) = moduleSectionWithFirstRowIndex(slotType)
        val moduleRowIndices = section.moduleSlotRowIndices(firstRowIndex)
        selectIndex(moduleRowIndices[slotIndex])
    }

    /**
     * A single row whose selection carries no data, so Unit is used. It is present only when the
     * ship type has tactical modes.
     */
    val TacticalModeSection: Section<*> = object : Section<Unit> {
        override fun isVisible() = fit.ship.type.hasTacticalModes
        override fun hasHeader() = true
        override fun rowCount() = 1
        override fun localSelectionAtRow(rowIndex: Int) = Unit
        override fun rowOfSelection(selection: Unit): Int = 0

        override fun firstLocalSelection(): Unit? = if (isVisible()) Unit else null
        override fun lastLocalSelection(): Unit? = firstLocalSelection()
        override fun nextLocalSelection(selection: Unit): Unit? = null
        override fun prevLocalSelection(selection: Unit): Unit? = null

        override fun localSelectionToJumpTo(): Unit? = firstLocalSelection()

        override fun toString(): String = "Tactical Mode"
    }
    /**
     * One row for each SubsystemType.Kind entry, in enum order. The reverse map turns a kind back
     * into its row.
     */
    val SubsystemsSection: Section<*> = object : Section<SubsystemType.Kind> {
        private val subsystemByRow = SubsystemType.Kind.entries
        private val rowBySubsystem = subsystemByRow.associateWithIndex()

        override fun isVisible() = fit.ship.type.usesSubsystems
        override fun hasHeader() = true
        override fun rowCount(): Int = SubsystemType.Kind.entries.size
        override fun localSelectionAtRow(rowIndex: Int) = subsystemByRow[rowIndex]
        override fun rowOfSelection(selection: SubsystemType.Kind) = rowBySubsystem[selection]!!

        override fun localSelectionToJumpTo(): SubsystemType.Kind? = firstLocalSelection()

        override fun toString(): String = "Subsystems"
    }
    /**
     * Stays visible while drones are fitted, even if the fit can no longer take drones, so those
     * rows stay reachable.
     */
    val DronesSection: Section<*> = object : SectionWithEmptySlot() {
        override fun isVisible() =
            fit.drones.canFitDrones || fit.drones.all.isNotEmpty()
        override fun itemCount() = fit.drones.all.size

        override fun toString(): String = "Drones"
    }
    /**
     * Hidden when the cargohold has no capacity, in which case cargoholdSlotRowsState is null.
     */
    val CargoholdSection: Section<*> = object : SectionWithEmptySlot() {
        override fun isVisible() = fit.cargohold.capacity.total > 0.0
        override fun itemCount() = fit.cargohold.contents.size

        override fun toString(): String = "Cargohold"
    }
    val ImplantsSection: Section<*> = object: SectionWithEmptySlot() {
        override fun isVisible() = true
        override fun itemCount() = fit.implants.fitted.size

        override fun toString(): String = "Implants"
    }
    /**
     * Like drones, stays visible while boosters are fitted even when the active tournament rules
     * disallow them. The environments section follows the same rule.
     */
    val BoostersSection: Section<*> = object : SectionWithEmptySlot() {
        override fun isVisible() =
            IxlavikContext.tournaments.activeRules.areBoostersLegal || fit.boosters.fitted.isNotEmpty()
        override fun itemCount() = fit.boosters.fitted.size

        override fun toString(): String = "Boosters"
    }

    /**
     * The range of cargohold rows, including the trailing empty row, with header rows skipped.
     * Example: a first row of 20 and 3 items give 20 until 24.
     */
    val cargoholdSlotRowsState: State<IntRange?> = derivedStateOf {
        val sectionWithIndex =
            sectionsWithFirstRowIndex(excludeHeader = true).find { it.value === CargoholdSection }
                ?: return@derivedStateOf null
        sectionWithIndex.index until sectionWithIndex.index + sectionWithIndex.value.rowCount()
    }
    /**
     * Fails with an error when the cargohold section is hidden. slotIndex is added to the range's
     * first row, so the empty row is slotIndex equal to the item count.
     */
    fun selectCargoSlot(slotIndex: Int) {
        val rows = cargoholdSlotRowsState.value
            ?: error("No cargo slots exist in this fit")
        selectIndex(rows.first + slotIndex)
    }

    /**
     * Row count for remote effects. Each regular effect has a row for itself, one for each
     * affecting module, an extra one for each such module that can load charges, and one for each
     * affecting drone. Module effects add a second row when their module can load charges, and
     * drone effects take one row each.
     */
    private abstract class RemoteEffectsSection : SectionWithEmptySlot() {
        override fun isVisible() = true
        protected abstract fun effectSet(): Fit.RemoteEffects.EffectSet
        override fun itemCount() =
            with(effectSet()) {
                val regularEffectSlotCount = allExcludingAuxiliary.sumOf {
                    1 + it.affectingModules.size + it.affectingModules.count { it.canLoadCharges } + it.affectingDrones.size
                }
                val moduleEffectSlotCount = module.size + module.count { it.module.canLoadCharges }
                val droneEffectSlotCount = drone.size
                regularEffectSlotCount + moduleEffectSlotCount + droneEffectSlotCount
            }
    }

    val CommandEffectsSection: Section<*> = object : RemoteEffectsSection() {
        override fun effectSet() = fit.remoteEffects.command

        override fun toString(): String = "Command Effects"
    }
    val HostileEffectsSection: Section<*> = object : RemoteEffectsSection() {
        override fun effectSet() = fit.remoteEffects.hostile

        override fun toString(): String = "Hostile Effects"
    }
    val FriendlyEffectsSection: Section<*> = object : RemoteEffectsSection() {
        override fun effectSet() = fit.remoteEffects.friendly

        override fun toString(): String = "Friendly Effects"
    }

    val IncomingDamageSection: Section<*> = object: SectionWithEmptySlot() {
        override fun isVisible() = true
        override fun itemCount() = fit.incomingDamage.effects.size

        override fun toString(): String = "Incoming Damage"
    }

    val EnvironmentEffectsSection: Section<*> = object : SectionWithEmptySlot() {
        override fun isVisible() =
            IxlavikContext.tournaments.activeRules.hasEnvironments || fit.environments.isNotEmpty()

        override fun itemCount() = fit.environments.size

        override fun toString(): String = "Environments"
    }

    /**
     * The order of this list is both the display order and the navigation order. It is declared
     * after the section properties because Kotlin initializes properties in declaration order.
     */
    private val sections: List<Section<*>> = listOf(
        TacticalModeSection,
        SubsystemsSection,
        HighSlotsSection,
        MediumSlotsSection,
        LowSlotsSection,
        RigsSection,
        DronesSection,
        ImplantsSection,
        BoostersSection,
        CargoholdSection,
        CommandEffectsSection,
        HostileEffectsSection,
        FriendlyEffectsSection,
        IncomingDamageSection,
        EnvironmentEffectsSection,
    )
}
