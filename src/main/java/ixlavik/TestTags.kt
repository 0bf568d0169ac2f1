/*
 * Builds the test tag strings of fit editor rows from their section, slot kind or index, so UI
 * code and tests get the same tag from the same arguments.
 */
package ixlavik

import eve.data.ModuleSlotType
import eve.data.types.SubsystemType

/**
 * The test tags of the program's elements, by which tests find them.
 */
object TestTags {
    object FitEditor {
        /**
         * The tag embeds slotType's string form and the slot index, so rows are told apart by
         * both.
         */
        fun moduleRow(slotType: ModuleSlotType, slotIndex: Int) = "module-row-$slotType-$slotIndex"
        fun chargeRow(slotType: ModuleSlotType, slotIndex: Int) = "charge-row-$slotType-$slotIndex"
        fun droneRow(index: Int) = "drone-row-$index"
        fun implantRow(index: Int) = "implant-row-$index"
        fun boosterRow(index: Int) = "booster-row-$index"
        fun cargoRow(index: Int) = "cargo-row-$index"
        fun subsystemRow(kind: SubsystemType.Kind) = "subsystem-row-$kind"
        /**
         * The section comes first here: emptyRow("drone") gives "drone-row-empty".
         */
        fun emptyRow(section: String) = "$section-row-empty"
    }
}
