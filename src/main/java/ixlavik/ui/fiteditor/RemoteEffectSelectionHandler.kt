/*
 * Turns a remote-effect selection into an edit of the fit: an action is built for whichever of the
 * three selection variants arrives (fit, module or drone) and handed to the undo/redo queue's
 * performAndAppend.
 */
package ixlavik.ui.fiteditor

import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.ui.widgets.StandardDialogs

internal class RemoteEffectSelectionHandler(
    private val undoRedoQueue: FitEditorUndoRedoQueue,
    private val remoteFitActions: RemoteEffectFitActions,
    private val fit: Fit,
    private val dialogs: StandardDialogs,
) : (RemoteEffectSelection) -> Unit {
    override fun invoke(effectSelection: RemoteEffectSelection) {
        // Building the action and performing it both sit inside the try, so a
        // NoRoomForModuleEffectException from either step becomes a dialog instead of propagating
        // to the caller.
        try {
            undoRedoQueue.performAndAppend(when (effectSelection) {
                is RemoteEffectSelection.Fit -> remoteFitActions.addRemoteEffectAction(
                    fit,
                    effectSelection.fitHandle,
                )
                is RemoteEffectSelection.Module -> with(IxlavikContext.eveData) {
                    // Only the module case runs with IxlavikContext.eveData as its receiver, which
                    // addModuleEffectAction needs.
                    addModuleEffectAction(
                        fit,
                        effectSelection.moduleType
                    )
                }
                is RemoteEffectSelection.Drone -> addDroneEffectAction(
                    fit,
                    effectSelection.droneType,
                    effectSelection.amount
                )
            })
        } catch (e: NoRoomForModuleEffectException) {
            // The slot type carried by the exception decides which limit the message names.
            dialogs.showAuxModuleLimitReachedMessage(e.slotType)
        }
    }
}
