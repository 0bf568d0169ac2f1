/*
 * Bundles the callbacks a module slot row uses to fit, move, clear, change state and adjust counts
 * and cycles. The row calls these without touching the fit directly.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Immutable
import eve.data.types.ModuleType
import ixlavik.fitting.AdaptationCycles
import ixlavik.fitting.SpoolupCycles
import ixlavik.fitting.items.Module

@Immutable
class ModuleSlotActions internal constructor(
    val cannotFitReason: (ModuleType)->String?,
    private val fit: (ModuleType, Boolean, Boolean)->Unit,
    val replaceModuleAction: (ModuleType)-> FitEditingAction?,
    val canMoveModules: ()->Boolean,
    val moveModuleTo: ((Int)->Unit)?,
    val canMoveModuleBy: ((Int)->Boolean)?,
    val moveModuleBy: ((Int)->Unit)?,
    val clear: ()->Unit,
    val setModuleState: (Module.State)->Unit,
    val togglePrimaryState: ()->Unit,
    val toggleOnlineState: ()->Unit,
    val toggleOverloadState: ()->Unit,
    val canAddOne: ()->Boolean,
    val addOne: ()->Unit,
    val canRemoveOne: ()->Boolean,
    val removeOne: ()->Unit,
    val setSpoolupCycles: (Module, SpoolupCycles)->Unit,
    val setAdaptationCycles: (Module, AdaptationCycles)->Unit,
) {

    /**
     * Forwards to the private `fit` callback. preserveState and triggerCarouselAnimation are
     * passed through unchanged, and the animation flag is off by default.
     */
    fun fitModule(moduleType: ModuleType, preserveState: Boolean, triggerCarouselAnimation: Boolean = false) {
        fit(moduleType, preserveState, triggerCarouselAnimation)
    }

    /**
     * Moving up is a step of -1 and moving down a step of +1. When no move callbacks are set, the
     * checks return false and the moves do nothing.
     */
    fun canMoveSlotUp() = canMoveModuleBy?.invoke(-1) ?: false
    fun moveSlotUp() {
        moveModuleBy?.invoke(-1)
    }

    fun canMoveSlotDown() = canMoveModuleBy?.invoke(1) ?: false
    fun moveSlotDown() {
        moveModuleBy?.invoke(1)
    }
}
