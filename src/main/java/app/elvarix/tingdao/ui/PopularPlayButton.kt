package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import app.elvarix.tingdao.model.LessonRef
import app.elvarix.tingdao.model.Player

/**
 * Trailing button of a popular row that plays the ref's lesson within its book without opening the
 * lesson page.
 */
internal class PopularPlayButton(
	private val player: Player,
	private val ref: LessonRef,
) : @ParameterName(name = "rowScope") @Suppress(names = ["NAME_SHADOWING", "UNUSED_ANONYMOUS_PARAMETER"]) Function3<RowScope, Composer?, Int, Unit> {
	override operator fun invoke(p1: RowScope, p2: Composer?, p3: Int) {
		@Suppress(names = ["NAME_SHADOWING", "UNUSED_ANONYMOUS_PARAMETER"])
		val p3: Int = p3
		@Suppress(names = ["NAME_SHADOWING", "UNUSED_ANONYMOUS_PARAMETER"])
		val p2: Composer? = p2
		@Suppress(names = ["NAME_SHADOWING", "UNUSED_ANONYMOUS_PARAMETER"])
		val p1: RowScope = p1
		// Skips recomposition when no input changed, keeping the previous click handler.
		if (p3 and 17 == 16 && p2!!.skipping) {
			p2.skipToGroupEnd()
			return
		}
		IconButton(onClick = { player.play(ref.lesson, ref.book) }, modifier = null, enabled = false, colors = null, interactionSource = null, content = ComposableSingletonsHomeBooks.lambda7, composer = p2, changed = 196608, changed1 = 30)
	}
}
