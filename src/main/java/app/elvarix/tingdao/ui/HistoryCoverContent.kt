/*
 * Shows the cover of a lesson's book at 44 dp, as the leading slot of a history row.
 */
package app.elvarix.tingdao.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.elvarix.tingdao.model.LessonRef

class HistoryCoverContent(private val ref: LessonRef) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        BookCover(ref.book, size = 44.dp)
    }
}
