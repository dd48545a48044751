package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Lesson row's trailing slot: a progress line while it is the current, partly
 * heard lesson, then a chevron.
 */
@Composable
private fun RowScope.LessonProgressTrailing(now: Boolean, frac: Double) {
    // No line on other rows or at zero progress; the chevron is always drawn.
    if (now && frac > 0.0) ProgressLine(frac, Modifier.width(40.dp))
    Chevron()
}
