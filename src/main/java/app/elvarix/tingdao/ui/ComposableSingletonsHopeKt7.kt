/*
 * Holds a RowScope content lambda that draws Chevron in a trailing row slot.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Trailing chevron of a ListRow.
internal object ComposableSingletonsHopeKt7 {
    val chevron: @Composable RowScope.() -> Unit = {
        Chevron()
    }
}
