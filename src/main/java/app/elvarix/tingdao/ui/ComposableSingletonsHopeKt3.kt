/*
 * Gives Chevron a RowScope receiver, matching slots that expect row content lambdas.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Trailing chevron of a ListRow.
internal object ComposableSingletonsHopeKt3 {
    val chevron: @Composable RowScope.() -> Unit = {
        Chevron()
    }
}
