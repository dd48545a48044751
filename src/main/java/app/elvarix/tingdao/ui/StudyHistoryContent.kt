/*
 * Shows a listening-history card built from the store's history and the library. The first three
 * history entries are resolved to library lessons, and each one becomes a row that opens its
 * lesson. If none of them resolve, a single entry row is shown instead. Otherwise a more row
 * follows the lesson rows and pushes the history route.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.History
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.elvarix.tingdao.model.Library
import app.elvarix.tingdao.model.Store
import app.elvarix.tingdao.model.fullTitle

/** 收听记录卡片：有记录时列出最近 3 条并附“更多”行；没有记录时只显示一行入口。 */
@Composable internal fun ColumnScope.StudyHistoryContent(store: Store, nav: Nav, library: Library) {
    // Only the first three entries are tried, and ids the library can't resolve are dropped. So if
    // all three fail, the empty-branch row appears even when history has later entries.
    val recent = store.history.take(3).mapNotNull { (id, prog) -> library.ref(id)?.let { it to prog } }
    if (recent.isEmpty()) {
        ListRow("收听记录", onClick = remember(nav) { { nav.push(Route.History) } },
            leading = { Icon(Icons.Outlined.History, contentDescription = null) }) {
            Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null)
        }
    } else {
        // The subtitle shows finished lessons as done. Otherwise it truncates the percent, so a
        // fraction of 0.456 shows 45%.
        recent.forEach { (ref, prog) ->
            ListRow(fullTitle(ref.book, ref.lesson),
                "${ref.lesson.teacherName} · ${if (prog.finished) "已听完" else "听到 ${(prog.fraction * 100).toInt()}%"}",
                onClick = remember(nav, ref) { { nav.openLesson(ref.lesson.id) } },
                leading = { BookCover(ref.book) }) {
                ProgressCircle(prog.fraction)
            }
            RowDivider()
        }
        // Passes the full history size, not the number of rows shown above.
        MoreRow(store.history.size, remember(nav) { { nav.push(Route.History) } })
    }
}

/** 收听进度小圆环 */
@Composable private fun ProgressCircle(fraction: Double) {
    // The progress lambda feeds the fraction as a Float, drawn as a 22dp ring.
    CircularProgressIndicator(progress = { fraction.toFloat() }, modifier = Modifier.size(22.dp),
        color = T.brown, trackColor = T.track, strokeWidth = 2.5.dp)
}
