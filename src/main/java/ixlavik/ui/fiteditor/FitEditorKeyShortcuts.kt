/*
 * Collects the fit editor's keyboard bindings and the help text shown for them. Section shortcuts
 * are indexed by key through associateBy, so looking up a pressed Key yields the entry whose
 * SlotSelectionModel reference picks that section. If two entries ever shared a key, only the last
 * one would stay in the map. The tooltip composable renders a fixed list of descriptions.
 * FitEditorKeyShortcuts holds the KeyShortcut values for slot rows and item selectors, built by
 * joining single keys with +.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.ui.input.key.Key
import compose.input.KeyShortcut
import compose.input.PhysicalKey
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
    SectionSelectionShortcut(Key.T, "Tactical Mode", SlotSelectionModel::TacticalModeSection),
    SectionSelectionShortcut(Key.S, "Subsystems", SlotSelectionModel::SubsystemsSection),
    SectionSelectionShortcut(Key.One, "High Slots", SlotSelectionModel::HighSlotsSection),
    SectionSelectionShortcut(Key.Two, "Medium Slots", SlotSelectionModel::MediumSlotsSection),
    SectionSelectionShortcut(Key.Three, "Low Slots", SlotSelectionModel::LowSlotsSection),
    SectionSelectionShortcut(Key.Four, "Rigs", SlotSelectionModel::RigsSection),
    SectionSelectionShortcut(Key.D, "Drones", SlotSelectionModel::DronesSection),
    SectionSelectionShortcut(Key.I, "Implants", SlotSelectionModel::ImplantsSection),
    SectionSelectionShortcut(Key.B, "Boosters", SlotSelectionModel::BoostersSection),
    SectionSelectionShortcut(Key.C, "Cargo", SlotSelectionModel::CargoholdSection),
    SectionSelectionShortcut(Key.O, "Command Fits", SlotSelectionModel::CommandEffectsSection),
    SectionSelectionShortcut(Key.H, "Hostile Effects", SlotSelectionModel::HostileEffectsSection),
    SectionSelectionShortcut(Key.F, "Friendly Effects", SlotSelectionModel::FriendlyEffectsSection),
    SectionSelectionShortcut(Key.N, "Incoming Damage", SlotSelectionModel::IncomingDamageSection),
    SectionSelectionShortcut(Key.E, "Environment", SlotSelectionModel::EnvironmentEffectsSection),
).associateBy { it.key }

/**
 * Each entry pairs an action label with the keys drawn for it. The float after each key label is
 * passed to DisplayedKeyShortcut: the shared multipliers cover lowercase words, uppercase letters
 * and arrows, and literal values cover glyphs such as del, ⌫, + and -. These labels must be kept
 * in step with the real bindings by hand. For example, "Start editing slot" lists enter and F2,
 * matching EditItem below.
 */
private val FIT_EDITOR_KEY_SHORTCUTS_TOOLTIP_CONTENTS = listOf(
    KeyShortcutDescription(
        "Start editing slot", listOf(
            DisplayedKeyShortcut("enter", lowercaseTextShiftMultiplier),
            DisplayedKeyShortcut("F2", uppercaseTextShiftMultiplier)
        )
    ),
    KeyShortcutDescription(
        "Clear slot", listOf(
            DisplayedKeyShortcut("del", 0.10f),
            DisplayedKeyShortcut("⌫", 0.05f)
        )
    ),
    KeyShortcutDescription(
        "Scroll through item variants", listOf(
            DisplayedKeyShortcut("←", arrowsVerticalShiftMultiplier),
            DisplayedKeyShortcut("→", arrowsVerticalShiftMultiplier)
        )
    ),
    KeyShortcutDescription(
        "Toggle primary state", listOf(
            DisplayedKeyShortcut("space", lowercaseTextShiftMultiplier),
            DisplayedKeyShortcut("T", uppercaseTextShiftMultiplier)
        )
    ),
    KeyShortcutDescription(
        "Toggle online state", listOf(
            DisplayedKeyShortcut("O", uppercaseTextShiftMultiplier)
        )
    ),
    KeyShortcutDescription(
        "Toggle heat state", listOf(
            DisplayedKeyShortcut("H", uppercaseTextShiftMultiplier)
        )
    ),
    KeyShortcutDescription(
        "Adjust number of items in group", listOf(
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
    // The list is a top-level value built once, so every recomposition passes the same instance,
    // and nothing here reads fit state.
    KeyShortcutsTooltip(FIT_EDITOR_KEY_SHORTCUTS_TOOLTIP_CONTENTS)
}

/**
 * The keys of the fit editor's slot rows and item selectors.
 */
object FitEditorKeyShortcuts {
    /** Chooses the selected suggestion and moves to the next row. */
    val ChooseSuggestedValueAndSelectNextRow = KeyShortcut(PhysicalKey.Tab)

    /** Chooses the selected suggestion (Enter), or chooses it and moves on (Tab). */
    val ChooseSuggestedValue = KeyShortcut.anyEnter() + ChooseSuggestedValueAndSelectNextRow

    /** Starts editing the slot. */
    val EditItem = KeyShortcut.anyEnter() + KeyShortcut(PhysicalKey(Key.F2))
}
