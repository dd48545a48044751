package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import app.elvarix.tingdao.model.Book
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.Player

/** Trailing button of a lesson row that plays [lesson] of [book]. */
@Composable
internal fun RowScope.LessonPlayButton(player: Player, lesson: Lesson, book: Book) =
    IconButton(onClick = { player.play(lesson, book) }) { Icon(Icons.Default.PlayArrow, null) }
