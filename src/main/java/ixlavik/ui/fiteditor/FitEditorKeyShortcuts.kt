package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.ui.input.key.Key
import ixlavik.ui.widgets.DisplayedKeyShortcut
import ixlavik.ui.widgets.KeyShortcutDescription
import ixlavik.ui.widgets.KeyShortcutsTooltip
import ixlavik.ui.widgets.arrowsVerticalShiftMultiplier
import ixlavik.ui.widgets.lowercaseTextShiftMultiplier
import ixlavik.ui.widgets.uppercaseTextShiftMultiplier

/**
 * The shortcuts that select a section of the fit editor, mapped by their key.
 */
val SectionSelectionShortcuts = listOf(
    SectionSelectionShortcut(Key.T, "Tactical Mode", SlotSelectionModel::tacticalModeSection),
    SectionSelectionShortcut(Key.S, "Subsystems", SlotSelectionModel::subsystemsSection),
    SectionSelectionShortcut(Key.One, "High Slots", SlotSelectionModel::highSlotsSection),
    SectionSelectionShortcut(Key.Two, "Medium Slots", SlotSelectionModel::mediumSlotsSection),
    SectionSelectionShortcut(Key.Three, "Low Slots", SlotSelectionModel::lowSlotsSection),
    SectionSelectionShortcut(Key.Four, "Rigs", SlotSelectionModel::rigsSection),
    SectionSelectionShortcut(Key.D, "Drones", SlotSelectionModel::dronesSection),
    SectionSelectionShortcut(Key.I, "Implants", SlotSelectionModel::implantsSection),
    SectionSelectionShortcut(Key.B, "Boosters", SlotSelectionModel::boostersSection),
    SectionSelectionShortcut(Key.C, "Cargo", SlotSelectionModel::cargoholdSection),
    SectionSelectionShortcut(Key.O, "Command Fits", SlotSelectionModel::commandEffectsSection),
    SectionSelectionShortcut(Key.H, "Hostile Effects", SlotSelectionModel::hostileEffectsSection),
    SectionSelectionShortcut(Key.F, "Friendly Effects", SlotSelectionModel::friendlyEffectsSection),
    SectionSelectionShortcut(Key.N, "Incoming Damage", SlotSelectionModel::incomingDamageSection),
    SectionSelectionShortcut(Key.E, "Environment", SlotSelectionModel::environmentEffectsSection),
).associateBy { it.key }

/**
 * Each entry is one row of the tooltip: a description and the keys that trigger it, in the order
 * they are shown. The float passed with each key is its vertical shift multiplier. The shared
 * multipliers are used for plain lowercase text, uppercase text and arrow glyphs, so keys of the
 * same kind line up. The literal values are set per glyph for "del", "⌫", "+" and "-", which fit
 * none of those groups. Changing a key here changes only what is displayed; the key handling
 * itself is elsewhere.
 */
private val FIT_EDITOR_KEY_SHORTCUTS_TOOLTIP_CONTENTS = listOf(
    KeyShortcutDescription(
        "Start editing slot", arrayOf(
            DisplayedKeyShortcut("enter", lowercaseTextShiftMultiplier),
            DisplayedKeyShortcut("F2", uppercaseTextShiftMultiplier)
        )
    ),
    KeyShortcutDescription(
        "Clear slot", arrayOf(
            DisplayedKeyShortcut("del", 0.10f),
            DisplayedKeyShortcut("⌫", 0.05f)
        )
    ),
    KeyShortcutDescription(
        "Scroll through item variants", arrayOf(
            DisplayedKeyShortcut("←", arrowsVerticalShiftMultiplier),
            DisplayedKeyShortcut("→", arrowsVerticalShiftMultiplier)
        )
    ),
    KeyShortcutDescription(
        "Toggle primary state", arrayOf(
            DisplayedKeyShortcut("space", lowercaseTextShiftMultiplier),
            DisplayedKeyShortcut("T", uppercaseTextShiftMultiplier)
        )
    ),
    KeyShortcutDescription(
        "Toggle online state", arrayOf(
            DisplayedKeyShortcut("O", uppercaseTextShiftMultiplier)
        )
    ),
    KeyShortcutDescription(
        "Toggle heat state", arrayOf(
            DisplayedKeyShortcut("H", uppercaseTextShiftMultiplier)
        )
    ),
    KeyShortcutDescription(
        "Adjust number of items in group", arrayOf(
            DisplayedKeyShortcut("+", 0.1f),
            DisplayedKeyShortcut("-", 0.1f),
        )
    ),
)

/**
 * Tooltip detailing key shortcuts available for editing slots within the Fit Editor.
 */
@Composable
fun FitEditorKeyShortcutsTooltip() {
    // The contents list is built once at file level rather than on each recomposition, so this
    // call always receives the same list instance.
    KeyShortcutsTooltip(FIT_EDITOR_KEY_SHORTCUTS_TOOLTIP_CONTENTS)
}
