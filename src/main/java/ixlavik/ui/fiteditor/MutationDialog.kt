/*
 * Offers an "Edit Mutation…" action for a slot holding one mutated module, and composes a dialog
 * while that action is open. The dialog keeps the attribute values it started with beside a map of
 * edited values; confirming passes both sets to the undo/redo queue as a single edit.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import eve.data.Attribute
import eve.data.Mutation
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.DoubleTextField
import ixlavik.ui.widgets.InnerDialog

/**
 * The action that edits the mutated attribute values of the module in [slotGroup] in a dialog, or
 * null when it holds no single mutated module.
 */
@Composable
fun SlotContextAction.Companion.rememberEditMutation(slotGroup: ModuleSlotGroup): SlotContextAction? {
    // Set by the action's callback and cleared by the dialog's dismiss; the dialog is composed
    // only while it is true.
    var isEditing by remember { mutableStateOf(false) }
    val mutation = slotGroup.repModule?.type?.mutation
    // A group of several slots gets no action, even when its representative module is mutated.
    if ((mutation == null) || (slotGroup !is SingleModuleSlot))
        return null
    if (isEditing)
        MutationDialog(slotGroup, mutation, onDismiss = { isEditing = false })
    // Keyed on slotGroup, so the same action object is returned until the slot group changes.
    return remember(slotGroup) { SlotContextAction("Edit Mutation…", { Icons.EditMutation() }) { isEditing = true } }
}

/**
 * A field per mutated attribute, each taking a value within the mutaplasmid's range; OK sets the
 * values as one undoable edit.
 */
@Composable
private fun MutationDialog(slotGroup: SingleModuleSlot, mutation: Mutation, onDismiss: () -> Unit) {
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    // Keyed on mutation, so another mutation rebuilds the starting values, and the editable map
    // below with them; values become Double for the text fields.
    val prevValues = remember(mutation) {
        mutation.mutatedAttributesAndValues().map { (attribute, value) -> attribute to value.toDouble() }.toTypedArray()
    }
    // An entry that becomes null keeps OK disabled, which the !! in onConfirm relies on.
    val values = remember(mutation) { mutableStateMapOf<Attribute<*>, Double?>(*prevValues) }
    InnerDialog(
        title = "Edit Mutation",
        confirmText = "OK",
        confirmEnabled = values.values.all { it != null },
        onConfirm = {
            val newValues = prevValues.map { (attribute, _) -> attribute to values[attribute]!! }.toTypedArray()
            undoRedoQueue.performAndAppend(LocalModuleAttributeUndoRedo(newValues, mutableStateOf(null), slotGroup, prevValues))
        },
        onDismiss = onDismiss,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium)) {
            for ((attribute, _) in prevValues) {
                // The !! assumes the mutaplasmid has a range for every listed attribute; a value
                // outside it fails the field's constraint, and the message shows both bounds.
                val range = mutation.mutaplasmid.valueRange(mutation.baseType, attribute)!!
                DoubleTextField(
                    value = values[attribute],
                    onValueChange = { values[attribute] = it },
                    constraint = { it in range },
                    constraintFailureMessage = { "$it is not within ${range.start}..${range.endInclusive}" },
                    modifier = Modifier.width(320.dp),
                    label = { Text(attribute.displayName) },
                )
            }
        }
    }
}
