/*
 * Draws the book cover for a progress row at a fixed 44 dp.
 */
package app.elvarix.tingdao.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import app.elvarix.tingdao.model.LessonRef

// 进度行的书封面
@Composable
private fun ProgressCover(r: LessonRef) {
    BookCover(r.book, 44.dp)
}
