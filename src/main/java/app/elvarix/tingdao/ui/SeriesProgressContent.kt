package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

internal class SeriesProgressContent(
    private val done: Int,
    private val total: Int,
) {
    @Composable
    fun RowScope.Content() {
        // Progress shows only when done and total are both positive, so SeriesProgress never receives
        // zero or negative counts.
        if (done <= 0 || total <= 0) Chevron()
        else Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { SeriesProgress(done, total); Chevron() }
    }
}
