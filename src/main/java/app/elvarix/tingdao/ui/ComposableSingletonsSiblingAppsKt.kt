/*
 * Provides one shared RowScope lambda that draws Chevron, reused as row content instead of
 * building a new lambda each time.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSiblingAppsKt {
  @JvmField
  internal val chevron: @Composable RowScope.() -> Unit = @Composable {
    Chevron()
  }
}
