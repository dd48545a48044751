/*
 * Builds one favorite row with a title and caption taken from the book and lesson, a cover on the
 * left and a play button on the right. Tapping the row hands everything to openFavorite.
 */
package app.elvarix.tingdao.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.elvarix.tingdao.model.Favorite
import app.elvarix.tingdao.model.LessonRef
import app.elvarix.tingdao.model.Player
import app.elvarix.tingdao.model.fullTitle

internal fun openFromRow(ref: LessonRef, favorite: Favorite, player: Player, nav: Nav) = openFavorite(ref.book, ref.lesson, favorite, player, nav)

@Composable
internal fun FavoritesListRowContent(ref: LessonRef, favorite: Favorite, player: Player, nav: Nav) {
    // Only the exact category string 主日 switches the cover to its fixed character.
    val sunday = ref.book.category == "主日"
    // Remembered on all four inputs, so ListRow gets the same click lambda until one of them
    // changes.
    val onOpenFromRow = remember(ref, favorite, player, nav) { { openFromRow(ref, favorite, player, nav) } }
    ListRow(fullTitle(ref.book, ref.lesson), favCaption(ref.book, ref.lesson, favorite), onClick = onOpenFromRow, leading = { FavoritesCoverContent(sunday, ref) }) { FavoritesPlayButtonContent(player, ref, favorite) }
}
