/*
 * Keeps three shared composable lambdas: a page body with an intro paragraph above an AlbumGrid, a
 * play icon, and a Chevron for row slots. The page body pulls its books through
 * LocalLib.current.booksIn("笔记"), so which books it shows depends on the provider above where it
 * is placed.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsSermonNotesKt {
  @JvmField
  internal val pageContent: @Composable ColumnScope.() -> Unit = @Composable {
    // Only the bottom padding is non-zero, which leaves 12 dp between the intro text and the grid.
    Text(text = "讲道的要点笔记，配男声朗读，可以边听边看。按原讲道提炼，不是讲员本人的讲话。", modifier =
        Modifier.padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 12.dp), color = T.muted,
        style = T.sans(14))
    // LocalLib.current is read at composition time, so the grid reflects whichever library is
    // provided where this lambda is placed.
    AlbumGrid(LocalLib.current.booksIn("笔记"))
  }

  /**
   * Passes a null contentDescription, so accessibility services skip this icon and the surrounding
   * control must supply the label.
   */
  @JvmField
  internal val playIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Default.PlayArrow, contentDescription = null, tint = T.brown)
  }

  /**
   * This only wraps Chevron so it can fill a RowScope slot.
   */
  @JvmField
  internal val chevron: @Composable RowScope.() -> Unit = @Composable {
    Chevron()
  }
}
