/*
 * Wraps Chevron in a RowScope receiver lambda, so it fits trailing slots typed as row content.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Trailing chevron of a ListRow.
internal object ComposableSingletonsHomeBooksKt9 {
    val chevron: @Composable RowScope.() -> Unit = {
        Chevron()
    }
}
