package app.elvarix.tingdao.ui

import androidx.compose.runtime.Composer
import app.elvarix.tingdao.model.LessonRef

/**
 * Cover slot for one popular row, skipped entirely when the composer reports nothing changed.
 */
internal class PopularBookCover(private val ref: LessonRef) : @ParameterName(name = "composer") Function2<Composer?, Int, Unit> {
	override operator fun invoke(p1: Composer?, p2: Int) {
		@Suppress(names = ["NAME_SHADOWING", "UNUSED_ANONYMOUS_PARAMETER"])
		val p2: Int = p2
		@Suppress(names = ["NAME_SHADOWING", "UNUSED_ANONYMOUS_PARAMETER"])
		val p1: Composer? = p1
		if (p2 and 3 == 2 && p1!!.skipping) {
			p1.skipToGroupEnd()
			return
		}
		BookCover(ref.book, 44, p1, 48, 0)
	}
}
