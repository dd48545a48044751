/*
 * Renders one lesson as a tappable list row, titled from its book and lesson and subtitled by its
 * day, that opens the lesson by id through nav.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.LessonRef
import app.elvarix.tingdao.model.fullTitle

class LessonStudyLessonRow(
    private val ref: LessonRef,
    private val lesson: Lesson,
    private val nav: Nav,
    private val idx: Int,
) {
    @Composable
    fun ColumnScope.Content() {
        // The leading slot reuses the index label, so idx 4 appears as "5".
        ListRow(
            title          = fullTitle(ref.book, lesson),
            subtitle       = lesson.day,
            leading        = { LessonStudyIndexText(idx).Content() },
            trailing       = { Chevron() },
            onClick        = { nav.openLesson(lesson.id) },
        )
    }
}
