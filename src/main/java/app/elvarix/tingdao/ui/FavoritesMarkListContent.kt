/*
 * Lists one lesson's marks as swipeable rows with dividers between them. Swiping removes that mark
 * from the store, and every row shares the same lesson ref passed to FavoritesMarkRowContent.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import app.elvarix.tingdao.model.LessonRef
import app.elvarix.tingdao.model.Mark
import app.elvarix.tingdao.model.Player
import app.elvarix.tingdao.model.Store

private fun removeMark(store: Store, mark: Mark) = store.removeMark(mark)

@Composable
internal fun ColumnScope.FavoritesMarkListContent(marks: List<Mark>, store: Store, player: Player, ref: LessonRef, nav: Nav) {
    // Keying on mark.key keeps swipe state tied to the mark rather than to its position.
    marks.forEachIndexed { i, mark -> if (i > 0) RowDivider(); key(mark.key) {
        SwipeRow("取消收藏", remember(store, mark) { { removeMark(store, mark) } }) {
            FavoritesMarkRowContent(mark, player, ref, nav)
        }
    } }
}
