/*
 * Wraps a Book so its cover can be drawn at a fixed 44 dp size.
 */
package app.elvarix.tingdao.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.elvarix.tingdao.model.Book

internal class BookCoverContent(private val book: Book) {
    @Composable
    fun Content() {
        BookCover(book, 44.dp)
    }
}
