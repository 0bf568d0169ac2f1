/*
 * Holds a dropdown menu's state so that calling this function closes that menu, using the close
 * extension.
 */
package ixlavik.ui.widgets

import androidx.compose.material.DropdownMenuState
import compose.utils.close

private class SlotRowExtraMenuContentClose(private val menuState: DropdownMenuState) : () -> Unit {
    override fun invoke() = menuState.close()
}
