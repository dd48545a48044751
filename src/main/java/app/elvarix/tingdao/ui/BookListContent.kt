/*
 * Renders books as tappable rows with a cover, the book name and a subtitle built from the
 * library's series for that book. Tapping a row pushes that book's route by slug.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import app.elvarix.tingdao.model.Book
import app.elvarix.tingdao.model.Library

private class BookListContent(
    private val books: List<Book>,
    private val lib: Library,
    private val nav: Nav,
) {
    @Composable
    fun ColumnScope.Content() {
        // Each row except the first gets a divider above it, so three books give two dividers.
        books.forEachIndexed { i, b ->
            if (i > 0) RowDivider()
            // The subtitle joins one "teacher count 课" entry per series with " · ". A book with no
            // series gets an empty subtitle. The click lambda is remembered per nav and book.
            ListRow(
                b.name,
                lib.series(b).joinToString(" · ") { "${it.teacher} ${it.lessons.size} 课" },
                onClick = remember(nav, b) { { nav.push(Route.Book(b.slug)) } },
                leading = { BookCover(b, 44.dp) },
                trailing = { Text("›", color = T.muted) },
            )
        }
    }
}
