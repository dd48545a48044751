/*
 * Lists recent lessons, each resolved through the library to its book. Rows show the title, the
 * book name and day, and a fresh badge, and open the lesson by id on tap.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.elvarix.tingdao.model.Book
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.LessonRef
import app.elvarix.tingdao.model.Library
import app.elvarix.tingdao.model.isFresh
import app.elvarix.tingdao.model.Player

internal class SpeakerRecentList(
	private val recent: List<Lesson>,
	private val lib: Library,
	private val nav: Nav,
	private val player: Player,
) {
	@Composable
	operator fun invoke(columnScope: ColumnScope) {
		for (e in recent.withIndex()) {
			val i: Int = e.component1()
			val lesson: Lesson = e.component2()
			val ref: LessonRef? = lib.ref(lesson.id)
			if (ref != null) {
				// Lessons whose book can't be resolved are left out, but still count for the index.
				val book: Book = ref.book ?: continue
				// The divider test uses the original index, so if lesson 0 is skipped, the row for
				// lesson 1 still gets a divider above it.
				if (i > 0) {
					RowDivider()
				}
				// A null day drops out of the subtitle, leaving only the book name.
				ListRow(title = lesson.title, subtitle = listOfNotNull(book.name, lesson.day).joinToString(" · "), badge = if (isFresh(lesson.day)) "新" else null, leading = { SpeakerBookCover(book = book)() }, trailing = { SpeakerPlayButton(player, lesson, book)(this) }, onClick = {
					openLesson(nav, lesson)
				})
			}
		}
	}

	private fun openLesson(
		nav: Nav,
		lesson: Lesson,
	) {
		nav.openLesson(lesson.id)
	}
}
