package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import app.elvarix.tingdao.model.Book
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.Player

/**
 * Plays the given lesson in the given book straight from the row. Both are captured when the row
 * is built, not looked up on click.
 */
internal class SpeakerPlayButton(
	private val player: Player,
	private val lesson: Lesson,
	private val book: Book,
) : @ParameterName(name = "rowScope") @Suppress(names = ["NAME_SHADOWING", "UNUSED_ANONYMOUS_PARAMETER"]) Function3<RowScope, Composer?, Int, Unit> {
	override operator fun invoke(p1: RowScope, p2: Composer?, p3: Int) {
		@Suppress(names = ["NAME_SHADOWING", "UNUSED_ANONYMOUS_PARAMETER"])
		val p3: Int = p3
		@Suppress(names = ["NAME_SHADOWING", "UNUSED_ANONYMOUS_PARAMETER"])
		val p2: Composer? = p2
		@Suppress(names = ["NAME_SHADOWING", "UNUSED_ANONYMOUS_PARAMETER"])
		val p1: RowScope = p1
		// With nothing changed and a skipping composer, the prior button is kept.
		if (p3 and 17 == 16 && p2!!.skipping) {
			p2.skipToGroupEnd()
			return
		}
		IconButton(onClick = { player.play(lesson, book) }, modifier = null, enabled = false, colors = null, interactionSource = null, content = ComposableSingletonsHomeBooks.lambda5, composer = p2, changed = 196608, changed1 = 30)
	}
}
