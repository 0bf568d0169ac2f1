package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import ixlavik.fitting.items.DroneGroup

/**
 * Provides the content of an in-fit drone slot.
 */
interface DroneSlotContentProvider {
    /**
     * Called for a slot that already holds a drone group; the carousel lets the user cycle among
     * drone types for it.
     */
    @Composable
    fun content(
        rowScope: GridScope.GridRowScope,
        droneGroup: DroneGroup,
        carousel: Carousel<CarouselDroneType>,
        onClick: () -> Unit,
    )
}
