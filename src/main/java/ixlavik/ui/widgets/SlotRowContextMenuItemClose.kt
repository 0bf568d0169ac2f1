/*
 * Wraps a dropdown menu's state as a no-argument function that closes that menu.
 */
package ixlavik.ui.widgets

import androidx.compose.material.DropdownMenuState
import compose.utils.close

private class SlotRowContextMenuItemClose(private val menuState: DropdownMenuState) : () -> Unit {
    override fun invoke() = menuState.close()
}
