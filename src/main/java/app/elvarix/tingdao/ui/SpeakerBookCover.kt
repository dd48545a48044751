package app.elvarix.tingdao.ui

import androidx.compose.runtime.Composer
import app.elvarix.tingdao.model.Book

/**
 * Cover slot for one recent-lesson row, drawn from the already resolved book, and skipped when
 * nothing changed.
 */
internal class SpeakerBookCover(private val book: Book) : @ParameterName(name = "composer") Function2<Composer?, Int, Unit> {
	override operator fun invoke(p1: Composer?, p2: Int) {
		@Suppress(names = ["NAME_SHADOWING", "UNUSED_ANONYMOUS_PARAMETER"])
		val p2: Int = p2
		@Suppress(names = ["NAME_SHADOWING", "UNUSED_ANONYMOUS_PARAMETER"])
		val p1: Composer? = p1
		if (p2 and 3 == 2 && p1!!.skipping) {
			p1.skipToGroupEnd()
			return
		}
		BookCover(book, 44, p1, 48, 0)
	}
}
