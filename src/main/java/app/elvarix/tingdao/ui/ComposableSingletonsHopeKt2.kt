/*
 * Wraps Chevron in a RowScope lambda so it can fill a trailing row slot.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Trailing chevron of a ListRow.
internal object ComposableSingletonsHopeKt2 {
    val chevron: @Composable RowScope.() -> Unit = {
        Chevron()
    }
}
