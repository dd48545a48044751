package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import app.elvarix.tingdao.model.Account
import app.elvarix.tingdao.model.LessonRef
import app.elvarix.tingdao.model.fullTitle
import app.elvarix.tingdao.model.Player

internal class PopularLessonList(
	private val top: List<LessonRef>,
	private val account: Account,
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
		// Dividers go before every row but the first, so three refs give three rows and two
		// dividers. An empty list draws nothing.
		for (e in top.withIndex()) {
			val i: Int = e.component1()
			val ref: LessonRef = e.component2()
			if (i > 0) {
				RowDivider(p2, 0)
			}
			// A null teacher leaves the name empty, giving a subtitle like " · 12 人点赞". The like
			// count is looked up by lesson id.
			ListRow(title = fullTitle(ref.book, ref.lesson), subtitle = "${ref.lesson.teacher ?: ""} · ${account.likeCount(lesson = ref.lesson.id)} 人点赞", cover = rememberComposableLambda(-165820003, PopularBookCover(ref = ref), p2), trailing = rememberComposableLambda(1148643782, PopularPlayButton(player, ref), p2), onClick = {
				openLesson(nav, ref)
			}, modifier = null, bold = false, tag = null, composer = p2, changed = 113246208, changed1 = 60)
		}
	}

	private fun openLesson(
		nav: Nav,
		ref: LessonRef,
	) {
		nav.openLesson(lessonId = ref.lesson.id)
	}
}
