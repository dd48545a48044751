/*
 * Lists a book's chapter items grouped by the series each lesson belongs to, with a heading per
 * group and a divider between groups. Lessons that lib.ref cannot resolve are grouped by source
 * slug plus teacher name instead.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.elvarix.tingdao.model.Book
import app.elvarix.tingdao.model.ChapterItem
import app.elvarix.tingdao.model.Library

@Composable
fun ColumnScope.BookChaptersContent(items: List<ChapterItem>, lib: Library, book: Book) {
    // groupBy keeps first-appearance order, so groups follow the order in which their first item
    // occurs in items.
    val grouped = items.groupBy { ci -> lib.ref(ci.lesson.id)?.series?.id ?: (ci.from.slug + "|" + ci.lesson.teacherName) }.values
    grouped.forEachIndexed { gi, list ->
        val firstRef = lib.ref(list[0].lesson.id)
        // The heading is the teacher; if the series belongs to another book, that book's name is
        // appended after a dot.
        val teacher = if (firstRef == null) list[0].lesson.teacherName
        else firstRef.series.teacher + if (firstRef.book.slug == book.slug) "" else " · " + firstRef.book.name
        if (gi > 0) RowDivider()
        Text(teacher, style = T.sans(13, FontWeight.SemiBold), color = T.muted,
            modifier = Modifier.padding(start = 0.dp, top = 10.dp, end = 0.dp, bottom = 4.dp))
        list.forEach { ci ->
            val seriesLessons = lib.ref(ci.lesson.id)?.series?.lessons
            // The number is the lesson's 1-based position in its series; an unresolved lesson is
            // shown as 1.
            val idx = if (seriesLessons != null) seriesLessons.indexOf(ci.lesson) + 1 else 1
            // A span label appears only when end exceeds start, e.g. start 3 and end 5 gives 含 3-5
            // 章; a single chapter or no ref gives null.
            val chapterSpan = ci.ref?.takeIf { it.end > it.start }?.let { "含 ${it.start}-${it.end} 章" }
            LessonRow(ci.lesson, idx, chapterSpan)
        }
    }
}
