/*
 * Lays out built-in, character and custom skill set handles as one flat single-item selection,
 * with a header row before each section. Replacing the character or custom list goes through
 * updateSection, which works out which handle to select and then selects it by handle, so the
 * index is computed against the new lists.
 */
package ixlavik.ui.settings

import compose.widgets.SingleItemSelectionModel

import ixlavik.SkillSetHandle

internal class SkillSetSelectionModel(
    private val builtInSkillSets: List<SkillSetHandle>,
    characterSkillSets: List<SkillSetHandle>,
    customSkillSets: List<SkillSetHandle>,
) : SingleItemSelectionModel(null) {
    var characterSkillSets: List<SkillSetHandle> = characterSkillSets
        set(value) {
            updateSection(field, value, selected) { field = value }
        }

    var customSkillSets: List<SkillSetHandle> = customSkillSets
        set(value) {
            updateSection(field, value, selected) { field = value }
        }

    private fun updateSection(
        current: List<SkillSetHandle>,
        updated: List<SkillSetHandle>,
        selected: SkillSetHandle?,
        set: () -> Unit,
    ) {
        // This is computed before set() because selected reads the current lists. A grown list
        // selects its last entry. Removing the selected last entry moves the selection to the new
        // last entry, or to a neighbouring section if this one became empty.
        val updateToSkillSet = if (updated.size > current.size) {
            updated.last()
        } else if (updated.size < current.size && selected == current.last()) {
            if (updated.isNotEmpty()) {
                updated.lastOrNull()
            } else if (current == this.customSkillSets) {
                characterSkillSets.lastOrNull() ?: builtInSkillSets.last()
            } else {
                customSkillSets.firstOrNull() ?: builtInSkillSets.last()
            }
        } else null
        set()
        if (updateToSkillSet != null) {
            select(updateToSkillSet)
        }
    }

    override fun getMaxSelectableIndex(): Int {
        // This is the inclusive top index. With 3 built-in, 2 character and 1 custom set, that
        // custom set sits at 1+3+2+2 = 8, which equals 3+2+1+2.
        return builtInSkillSets.size + characterSkillSets.size + customSkillSets.size + 2
    }

    override fun isSelectable(index: Int): Boolean {
        // Header rows are excluded: index 0, the index right after the built-ins, and the index
        // right after the character sets.
        return index != 0 && index != builtInSkillSets.size + 1 && index != builtInSkillSets.size + 1 + characterSkillSets.size + 1
    }

    // Each section is preceded by a header row, which occupies one index
    val selected: SkillSetHandle?
        get() = selectedIndex?.let { it - 1 }?.let { i ->
            if (i in builtInSkillSets.indices) {
                builtInSkillSets[i]
            } else {
                (i - (1 + builtInSkillSets.size)).takeIf { j -> j in characterSkillSets.indices }
                    ?.let { characterSkillSets[it] }
                    ?: (i - (1 + builtInSkillSets.size + 1 + characterSkillSets.size)).takeIf { j -> j in customSkillSets.indices }
                        ?.let { customSkillSets[it] }
            }
        }

    fun select(skillSet: SkillSetHandle) {
        builtInSkillSets.indexOf(skillSet).takeIf { it != -1 }?.let {
            selectIndex(it + 1)
            return
        }
        characterSkillSets.indexOf(skillSet).takeIf { it != -1 }?.let {
            // The offsets skip two headers. With 3 built-in sets, character set 1 lands at 1+3+2 =
            // 6.
            selectIndex(it + builtInSkillSets.size + 2)
            return
        }
        customSkillSets.indexOf(skillSet).takeIf { it != -1 }?.let {
            selectIndex(it + builtInSkillSets.size + characterSkillSets.size + 3)
            return
        }
        // A handle found in none of the three lists is rejected here.
        throw IllegalArgumentException("Unknown skill set handle: $skillSet")
    }
}
