/*
 * Adapts the dialogs' aux-module-limit message into a function of slot type.
 */
package ixlavik.ui.fiteditor

import eve.data.ModuleSlotType
import ixlavik.ui.widgets.StandardDialogs

private fun AuxModuleLimitReachedMessage(
    dialogs: StandardDialogs,
): (ModuleSlotType) -> Unit = dialogs::showAuxModuleLimitReachedMessage
