package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.elvarix.tingdao.model.Book
import app.elvarix.tingdao.model.Player

// Hero content shown on first open: the running book and a button to start its first lesson.
internal class FirstOpenBookContent(
private val book: Book,
private val player: Player,
) {
@Composable
operator fun invoke(scope: ColumnScope) {
  Text(
    text = "正在更新 · 每周主日",
    style = T.sans(15),
    color = T.heroSub,
  )
  Text(
    text = book.name,
    style = T.serif(28),
    color = T.cream,
  )
  // Teacher of the first lesson, lesson count and latest date.
  val teacher = book.lessons.firstOrNull()?.teacher ?: ""
  // A missing teacher or latest date prints as empty, and the separators still show.
  Text(
    text = "$teacher · 共 ${book.lessonCount} 课 · 最新 ${book.latestDate ?: ""}",
    style = T.sans(15),
    color = T.heroSub,
  )
  PrimaryButton(
    "▶\uFE0E 从第 1 课开始",
    Modifier
      .padding(top = 12.dp),
    true,
    onClick = ::onStartClick,
  )
}
private fun onStartClick() {
// A book with no lessons leaves the button doing nothing.
val first = this.book.lessons.firstOrNull()
if (first != null) {
  this.player.play(first, this.book)
}
}
}
