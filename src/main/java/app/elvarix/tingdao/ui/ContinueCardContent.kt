/*
 * Draws the body of a card that resumes a lesson: a tag and book-name row, the lesson title, a
 * teacher and day line, then a progress bar with a status label next to a play or pause pill.
 * Every value arrives through the constructor. The caller works out the live position, duration,
 * percent and remaining minutes, and this class only formats and lays them out. A tap on the pill
 * goes to the player.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.elvarix.tingdao.model.Book
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.LessonProgress
import app.elvarix.tingdao.model.Player
import app.elvarix.tingdao.model.clock

// Hero content of the "continue listening" card on the home screen.
internal class ContinueCardContent(
private val lesson: Lesson,
private val book: Book,
private val curPlaying: Boolean,
private val player: Player,
private val liveDur: Double,
private val livePos: Double,
private val fillCol: Color,
private val progress: LessonProgress,
private val remainMin: Int?,
private val pct: Int,
) {
/**
 * Because this is an operator, a caller inside a Column can write content(this), and the four
 * blocks below stack in that column.
 */
@Composable
operator fun invoke(scope: ColumnScope) {
  // Tag pill and book name on one line.
  Row(
    modifier = Modifier
      .fillMaxWidth(),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The "继续上次听道" tag pill: cream text on cream@14%.
    Text(
      text = "继续上次听道",
      style = T.sans(11, FontWeight.SemiBold),
      color = T.cream,
      modifier = Modifier
        .background(
          color = T.cream.copy(alpha = 0.14f),
          shape = RoundedCornerShape(999.dp),
        )
        .padding(start = 9.dp, top = 3.dp, end = 9.dp, bottom = 3.dp),
    )
    // SpaceBetween pushes the book name to the far end from the pill.
    Text(
      text = book.name,
      style = T.sans(12),
      color = T.heroSub,
    )
  }
  // Lesson title, at most two lines.
  Text(
    text = lesson.title,
    style = T.serif(24),
    color = T.cream,
    maxLines = 2,
    overflow = TextOverflow.Ellipsis,
    modifier = Modifier
      .padding(top = 6.dp),
  )
  // Teacher and day line.
  Text(
    text = listOfNotNull("主讲：${lesson.teacherName}", lesson.day).joinToString(separator = " · "),
    style = T.sans(13),
    color = T.heroSub,
    modifier = Modifier
      .padding(top = 2.dp),
  )
  // Progress with its label, then the play/pause button.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(top = 14.dp),
    horizontalArrangement = Arrangement.spacedBy(space = 12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The weight lets this column take all the width the pill leaves over, after the 12dp gap.
    Column(
      modifier = Modifier
        .weight(1f),
      verticalArrangement = Arrangement.spacedBy(space = 5.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      // A duration of zero or less shows an empty bar and skips the division. Larger ratios are
      // capped, so livePos 90 over liveDur 60 shows 1.0.
      ProgressLine(
        progress = if (liveDur > 0.0) (livePos / liveDur).coerceIn(0.0, 1.0) else 0.0,
        height = 5.dp,
        track = T.cream.copy(alpha = 0.22f),
        fill = fillCol,
      )
      // A finished lesson always gets the replay text, even when remainMin and pct are set.
      Text(
        text = if (progress.finished) {
          "已听完 · 可随时重温"
        } else {
          // Without a remaining-minutes value, the label falls back to the clock form of the last
          // position.
          if (remainMin != null) {
            "已听 $pct% · 剩余 $remainMin 分钟"
          } else {
            "上次听到 ${clock(livePos)}"
          }
        },
        style = T.sans(11, FontWeight.Medium),
        color = T.heroSub,
      )
    }
    // The clickable comes before the padding, so the whole padded pill takes the tap.
    Text(
      text = if (curPlaying) "❚❚ 暂停" else "▶ 续播",
      style = T.sans(13, FontWeight.Bold),
      color = T.brown,
      modifier = Modifier
        .background(color = T.cream, shape = RoundedCornerShape(999.dp))
        .clickable(onClick = ::onPlayClick)
        .padding(horizontal = 16.dp, vertical = 9.dp),
    )
  }
}
// Toggles the current lesson, or starts this one.
private fun onPlayClick() {
// If this lesson isn't the player's current one, it starts with its book. Otherwise the tap is
// passed to toggle.
if (!this.player.isCurrent(this.lesson)) this.player.play(this.lesson, this.book)
else this.player.toggle()
}
}
