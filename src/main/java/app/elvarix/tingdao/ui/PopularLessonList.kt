/*
 * Lists popular lessons as rows with a cover, a play button and a subtitle of teacher and like
 * count. Tapping a row opens that lesson by id through nav.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.elvarix.tingdao.model.Account
import app.elvarix.tingdao.model.LessonRef
import app.elvarix.tingdao.model.fullTitle
import app.elvarix.tingdao.model.Player

internal class PopularLessonList(
	private val top: List<LessonRef>,
	private val account: Account,
	private val nav: Nav,
	private val player: Player,
) {
	@Composable
	operator fun invoke(columnScope: ColumnScope) {
		for (e in top.withIndex()) {
			val i: Int = e.component1()
			val ref: LessonRef = e.component2()
			// Dividers go only between rows, so three lessons give two dividers.
			if (i > 0) {
				RowDivider()
			}
			// A missing teacher becomes an empty string, so a lesson with no teacher and 5 likes
			// reads " · 5 人点赞".
			ListRow(title = fullTitle(ref.book, ref.lesson), subtitle = "${ref.lesson.teacher ?: ""} · ${account.likeCount(ref.lesson.id)} 人点赞", leading = { PopularBookCover(ref = ref)() }, trailing = { PopularPlayButton(player, ref)(this) }, onClick = {
				openLesson(nav, ref)
			})
		}
	}

	private fun openLesson(
		nav: Nav,
		ref: LessonRef,
	) {
		nav.openLesson(ref.lesson.id)
	}
}
