/*
 * Draws the cover of the book in a lesson reference at a fixed 44 dp size.
 */
package app.elvarix.tingdao.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.elvarix.tingdao.model.LessonRef

internal class PopularBookCover(private val ref: LessonRef) {
	@Composable
	operator fun invoke() {
		BookCover(ref.book, 44.dp)
	}
}
