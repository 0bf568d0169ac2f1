package ixlavik.ui.fiteditor

import androidx.compose.runtime.MutableState
import eve.data.Attribute
import ixlavik.IxlavikContext
import ixlavik.utils.UndoRedoAction

internal class LocalModuleAttributeUndoRedo(
    private val newAttributeValues: Array<Pair<Attribute<*>, Double>>?,
    private val moduleSettingAction: MutableState<FitEditingAction?>,
    private val slotGroup: SingleModuleSlot,
    private val prevAttributeValues: Array<Pair<Attribute<*>, Double>>?,
) : UndoRedoAction<FitEditorUndoRedoContext> {
    override suspend fun perform(ctx: FitEditorUndoRedoContext) {
        // The module replacement is reapplied before the attributes, since the attributes target
        // the representative module's type.
        moduleSettingAction.value?.perform(ctx)
        if (newAttributeValues != null) {
            IxlavikContext.fits.modifyAndSave {
                setMutatedAttributeValues(
                    slotGroup.requireRepModule().type,
                    *newAttributeValues
                )
            }
        }
    }

    override suspend fun revert(ctx: FitEditorUndoRedoContext) {
        // Old values are restored only when new ones were applied and previous ones exist;
        // otherwise only the module setting is reverted. They are restored before the module
        // setting, while the representative module is still the one they were set on.
        if (newAttributeValues != null && prevAttributeValues != null) {
            IxlavikContext.fits.modifyAndSave {
                setMutatedAttributeValues(
                    slotGroup.requireRepModule().type,
                    *prevAttributeValues
                )
            }
        }
        moduleSettingAction.value?.revert(ctx)
    }
}
