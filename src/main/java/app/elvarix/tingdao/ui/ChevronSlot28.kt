/*
 * Fills a list row's trailing slot with a Chevron, called as a composable through invoke.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object ChevronSlot28 {
    @Composable
    operator fun invoke(listRow: RowScope) {
        Chevron()
    }
}
