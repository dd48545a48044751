/*
 * Lays out a speaker's series inside a card column in one of two modes. When open is set, each
 * series is a plain heading followed by all its lessons. Otherwise each series is a collapsible
 * row, and the shared expanded set of series ids decides which rows are open. Tapping a row adds
 * or removes its id in that set, which recomposes the column and shows or hides the lessons under
 * it.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.elvarix.tingdao.model.Series
import app.elvarix.tingdao.model.Store
import app.elvarix.tingdao.model.isFresh

internal class SpeakerSeriesColumn(
    private val seriesList: List<Series>,
    private val name: String,
    private val open: Boolean,
    private val expanded: MutableState<Set<String>>,
    private val store: Store,
) {

    @Composable
    operator fun invoke(
        cardScope: ColumnScope,
    ) {
        seriesList.forEachIndexed { si, sr ->
            val who = if (sr.flat) ""
            else sr.teacher.replace(name, "").removePrefix("牧师")
                .trimStart('·', '・', ' ')
            val crumb = if (who.isEmpty()) sr.book.name else "${sr.book.name} · $who"
            // With open set, every series counts as expanded whatever the stored set holds.
            val isOpen = open || sr.id in expanded.value
            if (si > 0) RowDivider()
            if (open) {
                Text(
                    "$crumb · ${sr.lessons.size} 课",
                    style = T.sans(13, FontWeight.SemiBold),
                    color = T.muted,
                    modifier = Modifier.padding(top = 10.dp, bottom = 4.dp),
                )
            } else {
                // For 5 lessons with 2 finished, the subtitle reads "5 课 · 已听完 2", plus "有新课" if
                // any lesson's day is fresh.
                val done = sr.lessons.count { store.isFinished(it.id) }
                val sub = listOfNotNull(
                    "${sr.lessons.size} 课",
                    if (done > 0) "已听完 $done" else null,
                    if (sr.lessons.any { isFresh(it.day) }) "有新课" else null,
                ).joinToString(" · ")
                ListRow(
                    title = crumb,
                    subtitle = sub,
                    onClick = {
                        expanded.value =
                            if (isOpen) expanded.value - sr.id else expanded.value + sr.id
                    },
                    leading = { SpeakerSeriesCover(sr)() },
                    trailing = {
                        SpeakerSeriesChevron(isOpen)(this)
                    },
                )
            }
            if (isOpen) {
                // Lessons are numbered from 1. In open mode the heading sits directly above the
                // first lesson, so only later lessons get a divider; collapsed rows also get a
                // divider before the first lesson.
                sr.lessons.forEachIndexed { i, l ->
                    if (!open || i > 0) RowDivider()
                    LessonRow(l, i + 1)
                }
            }
        }
        return Unit


    }

    /** The collapsed row's chevron as this column first drew it inline. */
    @Composable
    private fun SeriesRowChevron(isOpen: Boolean) {
        Chevron(
            if (isOpen) Modifier.graphicsLayer(rotationZ = 90f) else Modifier
        )
    }
}
