package app.elvarix.tingdao.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.elvarix.tingdao.model.Book

// Cover shown at the start of a book row.
internal class FirstOpenCoverContent(
private val book: Book,
) {
@Composable
operator fun invoke() {
  // The cover is drawn at a fixed 44 dp for list rows.
  BookCover(book, 44.dp)
}
}
