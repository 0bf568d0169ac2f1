/*
 * Holds the icons of the compositions panel as composable lambdas, each drawing one icon from
 * Icons. Because they are values of a single object, callers pass the same lambda instance each
 * time instead of creating a new one.
 */
package ixlavik.ui.tournaments

import androidx.compose.runtime.Composable
import ixlavik.ui.Icons

internal object ComposableSingletonsCompositionsPanel {
  internal val importFromFileIcon: @Composable () -> Unit = {
    Icons.ImportFromFile()
  }

  internal val pasteIcon: @Composable () -> Unit = {
    Icons.Paste()
  }

  internal val copyIcon: @Composable () -> Unit = {
    Icons.Copy()
  }

  internal val copyWithOptionsIcon: @Composable () -> Unit = {
    Icons.CopyWithOptions()
  }

  internal val shareIcon: @Composable () -> Unit = {
    Icons.Share()
  }

  internal val moveUpIcon: @Composable () -> Unit = {
    Icons.MoveUp()
  }

  internal val moveDownIcon: @Composable () -> Unit = {
    Icons.MoveDown()
  }

  internal val editIcon: @Composable () -> Unit = {
    Icons.Edit()
  }

  internal val duplicateIcon: @Composable () -> Unit = {
    Icons.Duplicate()
  }

  internal val deleteIcon: @Composable () -> Unit = {
    Icons.Delete()
  }
}
