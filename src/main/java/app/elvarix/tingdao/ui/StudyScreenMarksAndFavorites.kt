/*
 * Previews marks and favorites by resolving each against the library and dropping any whose lesson
 * is gone. It then lists up to three marks, up to three favorites and a total row. When nothing
 * resolves, a single entry row to Route.Favorites replaces the list. Tapping a mark starts
 * playback at the marked position, and tapping a favorite opens it.
 */
package app.elvarix.tingdao.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import app.elvarix.tingdao.model.Library
import app.elvarix.tingdao.model.Player
import app.elvarix.tingdao.model.Store
import app.elvarix.tingdao.model.clock
import app.elvarix.tingdao.model.fullTitle

// 收藏 + 标记：先列标记（最多 3 条），再列收藏；都没有时只显示一行入口
@Composable
internal fun MarksAndFavoritesPreview(store: Store, nav: Nav, lib: Library, player: Player) {
    // Favorites are cut to three before resolving, so unresolved ones reduce the rows shown; e.g.
    // three stored favorites with one missing lesson give two rows.
    val favs = store.favorites.take(3).mapNotNull { f -> lib.ref(f.lessonId)?.let { it to f } }
    // Marks are all resolved here and only limited to three when drawn, so the total below counts
    // every resolved mark.
    val marks = store.marks.mapNotNull { m -> lib.ref(m.lessonId)?.let { it to m } }

    if (favs.isEmpty() && marks.isEmpty()) {
        ListRow("收藏", onClick = { nav.push(Route.Favorites) }, leading = {
            Icon(Icons.Default.Star, null, tint = T.muted)
        }) {
            Text("把喜欢的课收好", style = T.sans(13), color = T.muted)
        }
        return
    }
    // 标记行：点一下从标记处起播
    marks.take(3).forEach { (ref, m) ->
        MarkRow(m, "${fullTitle(ref.book, ref.lesson)} · ${clock(m.s)}") {
            player.play(ref.lesson, ref.book, m.s); nav.openPlayer()
        }
        RowDivider()
    }
    // 收藏行：点一下打开收藏
    favs.forEach { (ref, f) ->
        ListRow(title = fullTitle(ref.book, ref.lesson), subtitle = favCaption(ref.book, ref.lesson, f),
            onClick = { openFavorite(ref.book, ref.lesson, f, player, nav) }, leading = {
                // “主日”类的书封面统一显示“主”
                Cover(if (ref.book.category == "主日") "主" else ref.book.initial, 44.dp, category = ref.book.category)
            }) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = T.muted)
        }
        RowDivider()
    }
    MoreRow(store.favorites.size + marks.size) { nav.push(Route.Favorites) }
}
