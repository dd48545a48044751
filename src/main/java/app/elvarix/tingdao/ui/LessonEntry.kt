package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.elvarix.tingdao.model.Book
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.Player

/** Row for [lesson]: opens the lesson on click, its trailing button plays it from [book]. */
@Composable
internal fun ColumnScope.LessonEntry(lesson: Lesson, nav: Nav, player: Player, book: Book) = ListRow(
    title = lesson.title,
    subtitle = listOfNotNull(lesson.teacher, lesson.day).joinToString(" · "),
    onClick = { nav.openLesson(lesson.id) },
    leading = { LessonStudyIndexText(book.lessons.indexOf(lesson)).Content() },
    trailing = { LessonPlayButton(player, lesson, book) },
)
