/*
 * Renders the listening history as rows, each with a book cover, title, teacher, progress and
 * last-played date. Tapping a row opens that lesson.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.elvarix.tingdao.model.LessonProgress
import app.elvarix.tingdao.model.LessonRef
import app.elvarix.tingdao.model.fullTitle

/** 听过列表的每一行 */
class HistoryItemsContent(
    private val items: List<Pair<LessonRef, LessonProgress>>,
    private val nav: Nav,
) {

    @Composable
    operator fun invoke(receiver: ColumnScope) {
        items.forEachIndexed { i, (ref, p) ->
            if (i > 0) RowDivider()
            // The percentage is truncated, not rounded: a fraction of 0.456 shows as 45%.
            val state = if (p.finished) "已听完" else "听到 ${(p.fraction * 100).toInt()}%"
            ListRow(
                title = fullTitle(ref.book, ref.lesson),
                subtitle = "${ref.lesson.teacherName} · $state",
                leading = { HistoryCoverContent(ref)() },
                trailing = { HistoryDateContent(p)(this) },
                onClick = remember(nav, ref) { { nav.openLesson(ref.lesson.id) } },
            )
        }
    }
}
