/*
 * Builds the favorites screen body inside a column. Favorite entries and sentence marks are each
 * resolved against the library, and anything whose lesson id does not resolve is dropped. Marks
 * are grouped by lesson, and each lesson gets its own titled card. Favorited lessons follow in one
 * shared card.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.elvarix.tingdao.model.Library
import app.elvarix.tingdao.model.Player
import app.elvarix.tingdao.model.Store
import app.elvarix.tingdao.model.fullTitle

/** 收藏页主体 */
class FavoritesContent(
    private val store: Store,
    private val lib: Library,
    private val player: Player,
    private val nav: Nav,
) {

    @Composable
    operator fun invoke(receiver: ColumnScope) {
        // Each favorite is paired with its resolved lesson, keeping store order.
        val items = store.favorites.mapNotNull { f -> lib.ref(f.lessonId)?.let { it to f } }
        val markedLessons = store.marks.groupBy { it.lessonId }
            .mapNotNull { (lid, marks) ->
                val ref = lib.ref(lid) ?: return@mapNotNull null
                // Within one lesson, marks are ordered by s, then by i.
                ref to marks.sortedWith(compareBy({ it.s }, { it.i }))
            }

        // The hint appears only when both lists are empty. Nothing else draws in that case.
        if (items.isEmpty() && markedLessons.isEmpty()) {
            Empty("在课详情或播放页点 ♡ 收藏；在文字版里长按一句，可以收藏那一句", Modifier.padding(top = 80.dp))
        }

        // 圈点：它属于哪一课的听法，就列在那里
        markedLessons.forEach { (ref, marks) ->
            SectionTitle("${fullTitle(ref.book, ref.lesson)} · ${ref.lesson.teacherName}")
            Card {
                FavoritesMarkListContent(marks, store, player, ref, nav)
            }
        }

        // The heading is added only when mark sections come first, so a favorites card on its own
        // gets no title.
        if (items.isNotEmpty() && markedLessons.isNotEmpty()) SectionTitle("收藏的课")
        if (items.isNotEmpty()) Card { FavoritesListContent(items, store, player, nav) }
    }
}
