/*
 * Holds one fixed composable lambda per icon and one for the key-shortcuts tooltip; since these
 * are object properties, each lambda is created once and every caller shares the same instance.
 */
package ixlavik.ui.tournaments

import androidx.compose.runtime.Composable
import ixlavik.ui.Icons
import ixlavik.ui.widgets.KeyShortcutsTooltip

/**
 * Stateless composable lambdas shared by the tournament window.
 */
internal object ComposableSingletons {
    /**
     * Always passes COMPOSITION_KEY_SHORTCUTS_TOOLTIP_CONTENTS, so the tooltip's contents change
     * only where that constant is defined.
     */
    val keyShortcutsTooltipContents: @Composable () -> Unit = {
        KeyShortcutsTooltip(COMPOSITION_KEY_SHORTCUTS_TOOLTIP_CONTENTS)
    }

    val copyIcon: @Composable () -> Unit = {
        Icons.Copy()
    }

    val copyWithOptionsIcon: @Composable () -> Unit = {
        Icons.CopyWithOptions()
    }

    val shareIcon: @Composable () -> Unit = {
        Icons.Share()
    }

    val graphsIcon: @Composable () -> Unit = {
        Icons.Graphs()
    }

    val crossFitEffectsIcon: @Composable () -> Unit = {
        Icons.ApplyCrossFitFriendlyEffects()
    }
}
