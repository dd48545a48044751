/*
 * Row-end icon button that, on tap, starts the referenced lesson with its book through the player
 * without calling nav.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import app.elvarix.tingdao.model.LessonRef
import app.elvarix.tingdao.model.Player

internal class PopularPlayButton(
	private val player: Player,
	private val ref: LessonRef,
) {
	@Composable
	operator fun invoke(rowScope: RowScope) {
		IconButton(onClick = { player.play(ref.lesson, ref.book) }, content = homeBooksSecondPlayIcon)
	}
}
