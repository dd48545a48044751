/*
 * Lists a series' chosen lessons in a column, numbering each by its place in the series, and can
 * add a row that expands the series to show every lesson.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.Series
import kotlin.collections.IndexedValue

internal class BookLessonsContent(
    private val shown: List<IndexedValue<Lesson>>,
    private val all: Boolean,
    private val series: Series,
    private val expanded: MutableState<Set<String>>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Dividers go only between rows, never before the first; idx is the lesson's position in
        // the series, so idx 0 is passed as number 1.
        shown.forEachIndexed { i, (idx, l) ->
            if (i > 0) RowDivider()
            LessonRow(l, idx + 1)
        }
        // Shown only while the series is collapsed and some lessons are hidden, e.g. 3 of 10
        // shown.
        if (!all && series.lessons.size > shown.size) {
            RowDivider()
            // Tapping adds the series id to the shared expanded set.
            Row(modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable {
                expanded.value = expanded.value + series.id
            }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) { Text("全部 ${series.lessons.size} 课", color = T.muted, style = T.sans(15)); Spacer(modifier = Modifier.weight(1f)); Chevron() }
        }
    }
}
