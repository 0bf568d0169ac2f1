/*
 * Writes replacement mutated attribute values for one module type into the fits and saves them,
 * within a single modifyAndSave call.
 */
package ixlavik.ui.fiteditor

import eve.data.Attribute
import eve.data.types.ModuleType
import ixlavik.IxlavikContext

private class LocalModuleAttributeSaver(
    private val editedModuleType: ModuleType,
    private val replacementAttributeValues: Array<Pair<Attribute<*>, Double>>
) {
    suspend fun run() {
        IxlavikContext.fits.modifyAndSave {
            setMutatedAttributeValues(
                editedModuleType,
                *replacementAttributeValues
            )
        }
    }
}
