package ixlavik.ui.tournaments

import androidx.compose.runtime.Composable
import ixlavik.ui.Icons

/**
 * Each property holds one shared composable lambda, created once, so callers can pass the same
 * instance on every recomposition instead of allocating a new one each time.
 */
internal object ComposableSingletonsCompositionListKt {
  /**
   * Every lambda only calls one Icons function and takes no parameters or captured state.
   */
  internal val lambda384397470: @Composable () -> Unit = {
    Icons.ImportFromFile()
  }

  internal val lambda52388651: @Composable () -> Unit = {
    Icons.Paste()
  }

  internal val lambda937138690: @Composable () -> Unit = {
    Icons.Copy()
  }

  internal val lambda1339005177: @Composable () -> Unit = {
    Icons.CopyWithOptions()
  }

  internal val lambda2125355834: @Composable () -> Unit = {
    Icons.Share()
  }

  internal val lambda1383260805: @Composable () -> Unit = {
    Icons.MoveUp()
  }

  internal val lambda596910148: @Composable () -> Unit = {
    Icons.MoveDown()
  }

  internal val lambda189440509: @Composable () -> Unit = {
    Icons.Edit()
  }

  internal val lambda975791166: @Composable () -> Unit = {
    Icons.Duplicate()
  }

  internal val lambda1762141823: @Composable () -> Unit = {
    Icons.Delete()
  }
}
