/*
 * Binds a key and display name to a slot-selection section.
 */
package ixlavik.ui.fiteditor

import androidx.compose.ui.input.key.Key

class SectionSelectionShortcut internal constructor(
    val key: Key,
    val name: String,
    val section: SlotSelectionModel.() -> SlotSelectionModel.Section<*>,
)
