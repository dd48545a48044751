/*
 * Returns a composable that draws the book's cover at 216 dp, labelled with its name and category.
 */
package app.elvarix.tingdao.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.elvarix.tingdao.model.Book

internal fun PlayerScreenCover(book: Book): @Composable () -> Unit = {
    Cover(book.initial, 216.dp, category = book.category, label = book.name)
}
