/*
 * Holds ready-made composable lambdas for icons and labelled buttons, each created once as a val
 * of a singleton object, so every caller gets the same lambda instance. Icon slots take no
 * arguments and draw one glyph from Icons, while the two button slots take a click handler and
 * draw a raised button with fixed text.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object ComposableSingletonsFitList {
    /**
     * Only this icon adds padding, from the theme's xsmall spacing, so it draws slightly inset
     * compared with the others.
     */
    internal val pinIcon: @Composable (() -> Unit) = @Composable {
        Icons.PushPin(
            Modifier.padding(IxlavikTheme.spacing.xsmall)
        )
    }
    internal val openInNewWindowIcon: @Composable (() -> Unit) = @Composable {
        Icons.OpenInNew()
    }
    internal val shipInfoIcon: @Composable (() -> Unit) = @Composable {
        Icons.EveItemInfo()
    }
    internal val copyIcon: @Composable (() -> Unit) = @Composable {
        Icons.Copy()
    }
    internal val copyWithOptionsIcon: @Composable (() -> Unit) = @Composable {
        Icons.CopyWithOptions()
    }
    internal val renameIcon: @Composable (() -> Unit) = @Composable {
        Icons.Edit()
    }
    internal val editTagsIcon: @Composable (() -> Unit) = @Composable {
        Icons.Hashtag()
    }
    internal val duplicateIcon: @Composable (() -> Unit) = @Composable {
        Icons.Duplicate()
    }
    internal val deleteIcon: @Composable (() -> Unit) = @Composable {
        Icons.Delete()
    }
    /**
     * The click handler is a parameter, not a captured value, so one shared lambda serves every
     * caller with its own action.
     */
    internal val importButton: @Composable ((() -> Unit) -> Unit) = @Composable { onClick: () -> Unit ->
        IxlavikTheme
            .RaisedButtonWithText(text = "Import", onClick = onClick)
    }
    internal val importFromPyfaIcon: @Composable (() -> Unit) = @Composable {
        Icons.ImportFromPyfa()
    }
    internal val importFromXmlFileIcon: @Composable (() -> Unit) = @Composable {
        Icons.ImportFromFile()
    }
    internal val importFromClipboardIcon: @Composable (() -> Unit) = @Composable {
        Icons.Paste()
    }
    /**
     * Same shape as importButton; only the label differs.
     */
    internal val exportButton: @Composable ((() -> Unit) -> Unit) = @Composable { onClick: () -> Unit ->
        IxlavikTheme
            .RaisedButtonWithText(text = "Export", onClick = onClick)
    }
    internal val exportToXmlFileIcon: @Composable (() -> Unit) = @Composable {
        Icons.Share()
    }
}
