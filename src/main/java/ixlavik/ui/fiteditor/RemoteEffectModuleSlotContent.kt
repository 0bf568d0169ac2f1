/*
 * Supplies the grid-row cells for a module slot that shows a remote effect, by passing the module,
 * carousel, stored remote effect and the slot's toggle and selector callbacks on to
 * ModuleEffectSlotContent.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import eve.data.types.ModuleType
import ixlavik.fitting.RemoteEffect
import ixlavik.fitting.items.Module

/**
 * The remote effect is fixed at construction and reused for every module this provider draws.
 */
internal class RemoteEffectModuleSlotContent(
    private val remoteEffect: RemoteEffect,
) : ModuleSlotContentProvider {
    @Composable
    override fun GridScope.GridRowScope.content(
        module: Module,
        moduleCount: Int?,
        carousel: Carousel<ModuleType>,
        togglePrimaryState: () -> Unit,
        toggleOverloaded: () -> Unit,
        toggleOnline: () -> Unit,
        showSpoolupCyclesSelector: () -> Unit,
        showAdaptationCyclesSelector: () -> Unit
    ) {
        // ModuleEffectSlotContent is called in the row scope so it can emit grid cells;
        // moduleCount is not passed on.
        ModuleEffectSlotContent(
            module,
            carousel,
            remoteEffect,
            togglePrimaryState,
            toggleOverloaded,
            toggleOnline,
            showSpoolupCyclesSelector,
            showAdaptationCyclesSelector
        )
    }
}
