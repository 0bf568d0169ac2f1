package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import compose.widgets.GridScope
import eve.data.types.ModuleType
import ixlavik.fitting.items.Module

@Stable
interface ModuleSlotContentProvider {

    /**
     * Draws a fitted module's row; moduleCount may be null, and the callbacks act on this module.
     */
    @Composable
    fun GridScope.GridRowScope.content(
        module: Module,
        moduleCount: Int?,
        carousel: Carousel<ModuleType>,
        togglePrimaryState: ()->Unit,
        toggleOverloaded: ()->Unit,
        toggleOnline: ()->Unit,
        showSpoolupCyclesSelector: ()->Unit,
        showAdaptationCyclesSelector: ()->Unit
    )
}
