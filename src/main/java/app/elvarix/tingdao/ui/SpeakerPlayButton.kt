/*
 * Row-end icon button that passes the given lesson and book to player.play on tap. Unlike the
 * popular list's button, it takes them directly and shows homeBooksPlayIcon.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import app.elvarix.tingdao.model.Book
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.Player

internal class SpeakerPlayButton(
	private val player: Player,
	private val lesson: Lesson,
	private val book: Book,
) {
	@Composable
	operator fun invoke(rowScope: RowScope) {
		IconButton(onClick = { player.play(lesson, book) }, content = homeBooksPlayIcon)
	}
}
