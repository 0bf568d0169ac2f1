package ixlavik.ui.fiteditor

import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.outlined.Face
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import eve.data.EveItemType
import eve.data.ImplantSet
import eve.data.types.ImplantType
import eve.data.types.SubsystemType
import ixlavik.fitting.Fit
import ixlavik.ui.Icons
import ixlavik.utils.UndoRedoAction
import ixlavik.utils.undoRedoTogether

/**
 * The actions on an implant slot of a fit.
 */
@Immutable
class ImplantSlotActions internal constructor(
    private val fit: (ImplantType, Boolean, Boolean) -> Unit,
    val clear: () -> Unit,
    val toggleEnabled: () -> Unit,
) {

    /**
     * Puts [implantType] into the slot; [preserveEnabledState] keeps the enabled state of the implant
     * it replaces, and [animateReplacment] slides the new one in.
     */
    fun fitImplant(implantType: ImplantType, preserveEnabledState: Boolean, animateReplacment: Boolean = false) {
        fit(implantType, preserveEnabledState, animateReplacment)
    }
}

/**
 * The edit that puts [implantType] into its slot of [fit], enabled or not as [enabled] says;
 * undoing it brings back the implant it replaced.
 */
private fun fitImplantAction(fit: Fit, implantType: ImplantType, enabled: Boolean = true): FitEditingAction {
    // The replaced implant's type and enabled state are read when the edit is built, so undo
    // restores exactly what was there; for an empty slot the revert removes the new implant
    // instead.
    val replaced = fit.implants.inSlot(implantType.slotIndex)
    val replacedType = replaced?.type
    val replacedEnabled = replaced?.enabled ?: true
    return fitEdit(
        perform = { fit.fitImplant(implantType).setEnabled(enabled) },
        revert = {
            if (replacedType == null) fit.removeImplant(implantType.slotIndex)
            else fit.fitImplant(replacedType).setEnabled(replacedEnabled)
        },
    )
}

@Composable
fun rememberImplantSlotActions(
    fit: Fit,
    slotIndex: Int,
    undoRedoQueue: FitEditorUndoRedoQueue,
    triggerCarouselAnimation: UndoRedoAction<FitEditorUndoRedoContext>,
): ImplantSlotActions = remember(fit, slotIndex, undoRedoQueue, triggerCarouselAnimation) {
    // With preserveEnabledState false the new implant is always enabled. Otherwise it takes the
    // enabled state of the implant now in the slot, or true when the slot is empty.
    ImplantSlotActions(
        fit = { implantType, preserveEnabledState, animate ->
            val enabled = !preserveEnabledState || (fit.implants.inSlot(slotIndex)?.enabled ?: true)
            val action = fitImplantAction(fit, implantType, enabled)
            undoRedoQueue.performAndAppend(if (animate) undoRedoTogether(triggerCarouselAnimation, action) else action)
        },
        clear = clear@{
            // Clearing an empty slot records no edit.
            val implant = fit.implants.inSlot(slotIndex) ?: return@clear
            val type = implant.type
            val enabled = implant.enabled
            undoRedoQueue.performAndAppend(fitEdit(
                perform = { fit.removeImplant(slotIndex) },
                revert = { fit.fitImplant(type).setEnabled(enabled) },
            ))
        },
        toggleEnabled = toggle@{
            // An empty slot records no edit. The state is read once, so perform and revert set
            // fixed values rather than flipping; redoing after undo gives the same result.
            val enabled = fit.implants.inSlot(slotIndex)?.enabled ?: return@toggle
            undoRedoQueue.performAndAppend(fitEdit(
                perform = { fit.implants.inSlot(slotIndex)!!.setEnabled(!enabled) },
                revert = { fit.implants.inSlot(slotIndex)!!.setEnabled(enabled) },
            ))
        },
    )
}

/**
 * Fits an implant into its slot of [fit], as an undoable edit.
 */
fun fitImplantTo(undoRedoQueue: FitEditorUndoRedoQueue, fit: Fit): (ImplantType) -> Unit = {
    undoRedoQueue.performAndAppend(fitImplantAction(fit, it))
}

/**
 * Fits all the implants of a set into [fit], as one undoable edit.
 */
fun fitImplantSetTo(undoRedoQueue: FitEditorUndoRedoQueue, fit: Fit): (ImplantSet) -> Unit = { implantSet ->
    fitEditsTogether(implantSet.implantTypes.map { fitImplantAction(fit, it) })?.let { undoRedoQueue.performAndAppend(it) }
}

/**
 * Why [itemType] can't be used in the active tournament, or null when [isLegal] says it can.
 */
fun <T : EveItemType> itemIllegalityInTournamentReason(itemType: T, isLegal: (T) -> Boolean): String? =
    if (isLegal(itemType)) null else "${itemType.name} is illegal in the tournament"

@Composable
fun SuggestedImplantText(itemType: ImplantType, modifier: Modifier = Modifier) {
    Text(itemType.name, modifier = modifier, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

@Composable
fun SuggestedImplantSetText(implantSet: ImplantSet, modifier: Modifier = Modifier) {
    Text("${implantSet.displayName} set", modifier = modifier, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

@Composable
fun ImplantSetIcon(modifier: Modifier = Modifier) {
    Icon(Icons.style.Face, contentDescription = "Implant set", modifier = modifier)
}

/**
 * The actions on the subsystem slots of a fit.
 */
@Immutable
class SubsystemActions internal constructor(private val set: (SubsystemType, Boolean) -> Unit) {

    /**
     * Puts [subsystemType] into the slot of its kind; [triggerCarouselAnimation] slides it in.
     */
    fun setSubsystem(subsystemType: SubsystemType, triggerCarouselAnimation: Boolean = false) {
        set(subsystemType, triggerCarouselAnimation)
    }
}

@Composable
fun rememberSubsystemActions(fit: Fit, undoRedoQueue: FitEditorUndoRedoQueue): SubsystemActions =
    remember(fit, undoRedoQueue) {
        SubsystemActions { subsystemType, triggerCarouselAnimation ->
            val previous = fit.subsystemByKind?.get(subsystemType.kind)?.type
            // Choosing the subsystem already fitted records no edit, so the undo queue gets no
            // empty step.
            if (previous != subsystemType) {
                val action = fitEdit(
                    perform = { fit.setSubsystem(subsystemType) },
                    revert = { previous?.let { fit.setSubsystem(it) } },
                )
                undoRedoQueue.performAndAppend(withDesktopCarouselAnimation(action, triggerCarouselAnimation))
            }
        }
    }

/**
 * The name of a subsystem as a suggestion for a slot of its kind: without the hull and kind.
 */
fun SubsystemType.subsystemSuggestionText(): String = name.substringAfter(" - ")
