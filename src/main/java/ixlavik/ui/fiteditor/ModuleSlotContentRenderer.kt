/*
 * Renders a filled module slot as a grid row by forwarding every parameter unchanged to
 * ModuleSlotContent. The object holds no state, so one instance serves all slots.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable

import compose.widgets.GridScope

import eve.data.types.ModuleType

import ixlavik.fitting.items.Module

object ModuleSlotContentRenderer : ModuleSlotContentProvider {
    /**
     * moduleCount is nullable and passed on as is. The toggle and selector callbacks are only
     * handed on, so the caller decides what they do.
     */
    @Composable
    override fun GridScope.GridRowScope.content(
        module: Module,
        moduleCount: Int?,
        carousel: Carousel<ModuleType>,
        togglePrimaryState: () -> Unit,
        toggleOverloaded: () -> Unit,
        toggleOnline: () -> Unit,
        showSpoolupCyclesSelector: () -> Unit,
        showAdaptationCyclesSelector: () -> Unit,
    ) {
        ModuleSlotContent(
            module = module,
            moduleCount = moduleCount,
            carousel = carousel,
            togglePrimaryState = togglePrimaryState,
            toggleOverloaded = toggleOverloaded,
            toggleOnline = toggleOnline,
            showSpoolupCyclesSelector = showSpoolupCyclesSelector,
            showAdaptationCyclesSelector = showAdaptationCyclesSelector,
        )
    }
}
