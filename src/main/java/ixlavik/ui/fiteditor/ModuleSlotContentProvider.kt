package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import compose.widgets.GridScope
import eve.data.types.ModuleType
import ixlavik.fitting.items.Module

@Stable
interface ModuleSlotContentProvider {

    /**
     * Draws a fitted module's row; index may be null, and the callbacks act on this module.
     */
    @Composable
    fun GridScope.GridRowScope.content(
        module: Module,
        index: Int?,
        carousel: Carousel<ModuleType>,
        togglePrimaryState: ()->Unit,
        toggleOverloadState: ()->Unit,
        toggleOnlineState: ()->Unit,
        showSpoolupCyclesSelector: ()->Unit,
        showAdaptationCyclesSelector: ()->Unit
    )
}
