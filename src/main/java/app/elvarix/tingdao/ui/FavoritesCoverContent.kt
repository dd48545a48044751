/*
 * Draws a 44 dp row cover that shows "主" for books whose category is 主日, and otherwise shows the
 * book's initial.
 */
package app.elvarix.tingdao.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.elvarix.tingdao.model.LessonRef

@Composable
internal fun FavoritesCoverContent(sunday: Boolean, ref: LessonRef) {
    Cover(if (sunday) "主" else ref.book.initial, category = ref.book.category, size = 44.dp)
}
