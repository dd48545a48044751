/*
 * Holds a RowScope lambda that only calls Chevron, for trailing row slots.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Trailing chevron of a ListRow.
internal object ComposableSingletonsHopeKt4 {
    val chevron: @Composable RowScope.() -> Unit = {
        Chevron()
    }
}
