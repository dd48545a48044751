/*
 * Lists favorited lessons as swipeable rows with a divider between each pair. Each row's body
 * comes from FavoritesListRowContent, and swiping a row toggles that lesson's favorite in the
 * store.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import app.elvarix.tingdao.model.Favorite
import app.elvarix.tingdao.model.LessonRef
import app.elvarix.tingdao.model.Player
import app.elvarix.tingdao.model.Store

private fun toggleFavoriteLesson(store: Store, ref: LessonRef) = store.toggleFavorite(ref.lesson.id)

@Composable
internal fun ColumnScope.FavoritesListContent(favs: List<Pair<LessonRef, Favorite>>, store: Store, player: Player, nav: Nav) {
    // Keying on the lesson id keeps each row's swipe state with its lesson when entries leave the
    // list.
    favs.forEachIndexed { i, (ref, fav) -> if (i > 0) RowDivider(); key(ref.lesson.id) {
        SwipeRow("取消收藏", remember(store, ref) { { toggleFavoriteLesson(store, ref) } }) {
            FavoritesListRowContent(ref, fav, player, nav)
        }
    } }
}
