/*
 * The invoke operator lets callers write TranscriptCloseIcon() like a composable function, drawing
 * a close icon tinted T.brown with a content description.
 */
package app.elvarix.tingdao.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object TranscriptCloseIcon {
  @Composable
  public operator fun invoke() {
    Icon(imageVector = Icons.Default.Close, contentDescription = "收起", tint = T.brown)
  }
}
