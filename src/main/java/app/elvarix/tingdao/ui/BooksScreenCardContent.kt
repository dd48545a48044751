/*
 * Renders one list row per book in the active category, optionally narrowed to the selected
 * speaker. Content reads the speaker from the shared MutableState, asks Library for the category's
 * canonical entries, and for each book works out a lesson total and subtitle from its series and
 * the Store's done count before passing them to ListRow. Tapping a row pushes the book's route
 * onto Nav.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha

import app.elvarix.tingdao.model.Entry
import app.elvarix.tingdao.model.Library
import app.elvarix.tingdao.model.Store

internal class BooksScreenCardContent(
    private val library: Library,
    private val activeCategory: String,
    private val speakerState: MutableState<String?>,
    private val store: Store,
    private val nav: Nav,
) {
    @Composable
    fun ColumnScope.Content() {
        // Reading the value through the delegate inside composition means a change to speakerState
        // recomposes this content with the new filter.
        val speaker by speakerState
        val bookEntries = library.canonEntries(activeCategory, library.booksIn(activeCategory, speaker))
            .filter { it !is Entry.Placeholder }

        bookEntries.forEachIndexed { index, entry ->
            if (index > 0) RowDivider()
            when (entry) {
                is Entry.Placeholder -> ListRow(
                    title = entry.name,
                    subtitle = "待补充",
                    modifier = Modifier.alpha(0.45f),
                    leading = { EntryCoverContent(entry).Content() },
                )
                is Entry.BookEntry -> {
                    val book = entry.book
                    val allSeries = library.series(book)
                    // With a speaker selected, only series that speaker teaches in are shown
                    val visibleSeries = allSeries.filter { s ->
                        speaker == null || s.lessons.any { it.speakerName == speaker }
                    }
                    // Without a speaker the book's own lessonCount is used; with one, the total
                    // counts every lesson in each visible series, e.g. series of 12 and 8 lessons
                    // give 20, including lessons by other speakers in those series.
                    val total = if (speaker == null) book.lessonCount else visibleSeries.sumOf { it.lessons.size }
                    // With more than one visible series, each series' shortTeacher and lesson
                    // count are joined with a dot; otherwise only the total is shown.
                    val teachersLine = if (visibleSeries.size > 1)
                        visibleSeries.joinToString(" · ") { "${it.shortTeacher} ${it.lessons.size}" }
                    else "$total 课"
                    val done = store.done(book)
                    // When done is 0 the progress prefix is dropped and only the teachers line
                    // remains.
                    val subtitle = if (done != 0) "已听完 $done / $total 课 · $teachersLine" else teachersLine

                    ListRow(
                        title = book.name,
                        subtitle = subtitle,
                        badge = if (book.isUpdating) "更新中" else null,
                        onClick = remember(nav, book) { { nav.push(Route.Book(book.slug)) } },
                        leading = { BookCoverContent(book).Content() },
                        trailing = { with(SeriesProgressContent(done, total)) { Content() } },
                    )
                }
            }
        }
    }
}
