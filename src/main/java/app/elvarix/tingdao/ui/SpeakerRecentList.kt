package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import app.elvarix.tingdao.model.Book
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.LessonRef
import app.elvarix.tingdao.model.Library
import app.elvarix.tingdao.model.isFresh
import app.elvarix.tingdao.model.Player

/**
 * One row per lesson in recent, in list order, each resolved through lib to find its book.
 */
internal class SpeakerRecentList(
	private val recent: List<Lesson>,
	private val lib: Library,
	private val nav: Nav,
	private val player: Player,
) : @ParameterName(name = "columnScope") @Suppress(names = ["NAME_SHADOWING", "UNUSED_ANONYMOUS_PARAMETER"]) Function3<ColumnScope, Composer?, Int, Unit> {
	override operator fun invoke(p1: ColumnScope, p2: Composer?, p3: Int) {
		@Suppress(names = ["NAME_SHADOWING", "UNUSED_ANONYMOUS_PARAMETER"])
		val p3: Int = p3
		@Suppress(names = ["NAME_SHADOWING", "UNUSED_ANONYMOUS_PARAMETER"])
		val p2: Composer? = p2
		@Suppress(names = ["NAME_SHADOWING", "UNUSED_ANONYMOUS_PARAMETER"])
		val p1: ColumnScope = p1
		if (p3 and 17 == 16 && p2!!.skipping) {
			p2.skipToGroupEnd()
			return
		}
		for (e in recent.withIndex()) {
			val i: Int = e.component1()
			val lesson: Lesson = e.component2()
			// A lesson id the library can't resolve yields no row.
			val ref: LessonRef? = lib.ref(lesson = lesson.id)
			if (ref != null) {
				// Lessons whose book can't be resolved are left out, but still count for the index.
				val book: Book = ref.book ?: continue
				if (i > 0) {
					RowDivider(p2, 0)
				}
				// Null parts are dropped before joining, so a lesson with no day shows just the
				// book name with no trailing " · ". Fresh days get the 新 tag.
				ListRow(title = lesson.title, subtitle = listOfNotNull(book.name, lesson.day).joinToString(" · "), tag = if (lesson.day.isFresh()) "新" else null, cover = rememberComposableLambda(2036339793, SpeakerBookCover(book = book), p2), trailing = rememberComposableLambda(-1431671352, SpeakerPlayButton(player, lesson, book), p2), onClick = {
					openLesson(nav, lesson)
				}, modifier = null, bold = false, composer = p2, changed = 113246208, changed1 = 52)
			}
		}
	}

	private fun openLesson(
		nav: Nav,
		lesson: Lesson,
	) {
		nav.openLesson(lessonId = lesson.id)
	}
}
