/*
 * Fills a list row's trailing slot with a fixed "0" label at size 15, then a Chevron.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ZeroCountSlot {
    @Composable
    operator fun invoke(listRow: RowScope) {
        // Zero count followed by a chevron
        Text(
            "0",
            color = T.muted,
            style = T.sans(15),
        )
        // Emitted after the Text, so it follows the label inside the caller's row.
        Chevron()
    }
}
