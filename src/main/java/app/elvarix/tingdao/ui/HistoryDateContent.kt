/*
 * Shows the month and day a lesson was last played, in muted text at size 13, as a history row's
 * trailing slot.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.elvarix.tingdao.model.LessonProgress
import app.elvarix.tingdao.model.monthDay

class HistoryDateContent(private val progress: LessonProgress) {
    @Composable
    operator fun invoke(receiver: RowScope) {
        Text(monthDay(progress.lastPlayed), color = T.muted, style = T.sans(13))
    }
}
