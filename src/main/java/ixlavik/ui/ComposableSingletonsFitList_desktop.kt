package ixlavik.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Each lambda is stored once in this object, so every use receives the same instance; Compose can
 * then treat these content parameters as unchanged and skip recomposing them.
 */
object `ComposableSingletons$FitListSharedKt` {
    /**
     * Only the pin icon gets extra padding, which makes it draw smaller than the other icons here
     * at the same outer size.
     */
    internal val `lambda$-1856064849`: @Composable (() -> Unit) = @Composable {
        Icons.PushPin(
            Modifier.padding(IxlavikTheme.spacing.xsmall)
        )
    }
    internal val `lambda$879309066`: @Composable (() -> Unit) = @Composable {
        Icons.OpenInNew()
    }
    internal val `lambda$-23932351`: @Composable (() -> Unit) = @Composable {
        Icons.EveItemInfo()
    }
    internal val `lambda$2035990146`: @Composable (() -> Unit) = @Composable {
        Icons.Copy()
    }
    internal val `lambda$-199054653`: @Composable (() -> Unit) = @Composable {
        Icons.CopyWithOptions()
    }
    internal val `lambda$1860867844`: @Composable (() -> Unit) = @Composable {
        Icons.Edit()
    }
    internal val `lambda$-374176955`: @Composable (() -> Unit) = @Composable {
        Icons.Hashtag()
    }
    internal val `lambda$1685745542`: @Composable (() -> Unit) = @Composable {
        Icons.Duplicate()
    }
    internal val `lambda$-549299257`: @Composable (() -> Unit) = @Composable {
        Icons.Delete()
    }
    /**
     * The click handler is passed in as a parameter rather than captured, so this single shared
     * lambda can serve every call site.
     */
    internal val `lambda$1388494547`: @Composable ((() -> Unit) -> Unit) = @Composable { onClick: () -> Unit ->
        IxlavikTheme
            .RaisedButtonWithText(text = "Import", onClick = onClick)
    }
    internal val `lambda$-1688395068`: @Composable (() -> Unit) = @Composable {
        Icons.ImportFromPyfa()
    }
    internal val `lambda$-618405267`: @Composable (() -> Unit) = @Composable {
        Icons.ImportFromFile()
    }
    internal val `lambda$-315517876`: @Composable (() -> Unit) = @Composable {
        Icons.Paste()
    }
    /**
     * Like the Import button, the handler is supplied by the caller.
     */
    internal val `lambda$-2015158324`: @Composable ((() -> Unit) -> Unit) = @Composable { onClick: () -> Unit ->
        IxlavikTheme
            .RaisedButtonWithText(text = "Export", onClick = onClick)
    }
    internal val `lambda$-407361987`: @Composable (() -> Unit) = @Composable {
        Icons.Share()
    }
}
