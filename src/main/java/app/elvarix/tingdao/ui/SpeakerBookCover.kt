/*
 * Draws a given book's cover at the same fixed 44 dp size used for list rows.
 */
package app.elvarix.tingdao.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.elvarix.tingdao.model.Book

internal class SpeakerBookCover(private val book: Book) {
	@Composable
	operator fun invoke() {
		BookCover(book, 44.dp)
	}
}
