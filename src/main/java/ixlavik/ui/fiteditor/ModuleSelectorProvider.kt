package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import compose.widgets.GridScope
import eve.data.types.ModuleType

@Stable
interface ModuleSelectorProvider {

    /**
     * Draws the module picker in a grid row; a null carousel means no module type is currently
     * chosen.
     */
    @Composable
    fun GridScope.GridRowScope.content(carousel: Carousel<ModuleType>?, onModuleSelected: (ModuleType)->Unit, onEditingCancelled: ()->Unit)
}
