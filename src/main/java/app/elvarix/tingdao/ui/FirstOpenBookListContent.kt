/*
 * Lists a fixed, ordered set of three suggested books, keeping only those the library finds by
 * name. Each row shows a cover, the series count and the lesson count, and pushes that book's
 * route on tap.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.elvarix.tingdao.model.Book
import app.elvarix.tingdao.model.Library

// Card content listing the suggested starting books that exist in the library.
internal class FirstOpenBookListContent(
private val library: Library,
private val nav: Nav,
) {
@Composable
operator fun invoke(scope: ColumnScope) {
  val books = listOf("创世记", "约翰福音", "罗马书")
    .mapNotNull { library.bookNamed(it) }
  // Dividers go only between rows, so three books get two dividers.
  books.forEachIndexed { i, book ->
    if (i > 0) {
      RowDivider()
    }
    ListRow(
      title = book.name,
      subtitle = "${library.series(book).size} 个系列 · ${book.lessonCount} 课",
      onClick = { onBookClick(book) },
      leading = { FirstOpenCoverContent(book)() },
      trailing = { Text("›") },
    )
  }
}
private fun onBookClick(book: Book) {
nav.push(Route.Book(book.slug))
}
}
