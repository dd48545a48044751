/*
 * Shows one mark as a row labelled with its time, formatted by clock. Tapping the row plays the
 * lesson from that mark and then opens the player screen.
 */
package app.elvarix.tingdao.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.elvarix.tingdao.model.LessonRef
import app.elvarix.tingdao.model.Mark
import app.elvarix.tingdao.model.Player
import app.elvarix.tingdao.model.clock

internal fun playMarkAndOpen(player: Player, ref: LessonRef, m: Mark, nav: Nav) { player.play(ref.lesson, ref.book, m.s); nav.openPlayer() }

@Composable
internal fun FavoritesMarkRowContent(mark: Mark, player: Player, ref: LessonRef, nav: Nav) {
    // mark.s is used both for this label and, through playMarkAndOpen, as the playback start
    // position.
    val markTime = clock(mark.s)
    val onPlayFavoritesMark = remember(player, ref, mark, nav) { { playMarkAndOpen(player, ref, mark, nav) } }
    MarkRow(mark, markTime, onPlayFavoritesMark)
}
