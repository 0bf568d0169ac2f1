/*
 * Keeps one reusable composable lambda that draws the Close icon at a fixed 16 dp size.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ixlavik.ui.Icons

internal object ComposableSingletonsCloseableChip {
    val closeIcon: @Composable () -> Unit = {
        Icons.Close(
                modifier = Modifier.size(16.dp)
        )
    }
}
