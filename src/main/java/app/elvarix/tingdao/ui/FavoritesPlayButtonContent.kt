/*
 * Draws an 18 dp accent-tinted play button at the end of a favorite row. Pressing it starts the
 * lesson at the favorite's saved position, and because no Nav is passed in, playback starts
 * without changing screens.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.elvarix.tingdao.model.Favorite
import app.elvarix.tingdao.model.LessonRef
import app.elvarix.tingdao.model.Player

@Composable
internal fun RowScope.FavoritesPlayButtonContent(player: Player, ref: LessonRef, favorite: Favorite) {
    // Remembering keeps one lambda across recompositions until player, ref or favorite changes.
    val onPlayFavoritesPosition = remember(player, ref, favorite) { { player.play(ref.lesson, ref.book, favorite.t) } }
    IconButton(onPlayFavoritesPosition, content = { Icon(Icons.Default.PlayArrow, "播放", tint = T.accent, modifier = Modifier.size(18.dp)) })
}
