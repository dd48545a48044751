/*
 * Renders the body of a lesson page into a column the caller provides: the cover, the title, a
 * meta line, a play button, a card of lesson materials, then a footer with the next lesson, the
 * speaker and a source note. LessonPageContent takes everything it shows as constructor values and
 * is called like a function with a ColumnScope. invoke draws the upper part and then calls
 * NextAndSpeaker for the footer. Playback and every link go through the shared Player and Nav.
 * Transcript visibility sits in a MutableState supplied by the caller, so toggling it here
 * recomposes whoever owns that state.
 */
package app.elvarix.tingdao.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.elvarix.tingdao.model.Guide
import app.elvarix.tingdao.model.Guides
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.LessonProgress
import app.elvarix.tingdao.model.LessonRef
import app.elvarix.tingdao.model.Library
import app.elvarix.tingdao.model.Note
import app.elvarix.tingdao.model.Player
import app.elvarix.tingdao.model.Series
import app.elvarix.tingdao.model.clock
import app.elvarix.tingdao.model.fullTitle

/**
 * Holds no Compose state of its own; every value is read during composition, so a new instance
 * must be built for new data to appear.
 */
internal class LessonPageContent(
    private val lesson: Lesson,
    private val ref: LessonRef,
    private val progress: LessonProgress?,
    private val player: Player,
    private val nav: Nav,
    private val notes: List<Note>,
    private val hasTranscript: Boolean,
    private val library: Library,
    private val showTranscriptDelegate: MutableState<Boolean>,
    private val context: Context,
    private val index: Int,
    private val series: Series,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope
    ) {
        with(scope) {
            lesson.cover?.let { cover ->
                
                Box(
                    modifier = Modifier.padding(top = 8.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    WideCover(lesson.cover) {}
                }
            }
            
            Text(
                text = fullTitle(ref.book, lesson),
                style = T.serif(28),
                color = T.brown,
                modifier = Modifier.padding(top = 8.dp)
            )
            // Treats the duration as seconds and truncates to whole minutes, so 1799 shows 29. A
            // null, zero or negative duration drops the minutes entry entirely.
            val durationMin = progress?.duration
                ?.takeIf { it > 0 }
                ?.let { (it / 60).toInt() }
            
            // listOfNotNull removes missing parts before joining, so the " · " separators appear
            // only between parts that are present. The "finished" marker is added only when
            // finished is true.
            val meta = listOfNotNull(
                lesson.day,
                durationMin?.let { "$it 分钟" },
                progress?.finished?.takeIf { it }?.let { "已听完" }
            ).joinToString(" · ")
            Text(
                text = meta,
                style = T.sans(15),
                color = T.muted,
                modifier = Modifier.padding(top = 4.dp)
            )
            
            // The branches are checked in order. The current lesson always gets the open-player
            // label, even when it is finished. Finished comes before position, and a position of 5
            // or less counts as not started: position 3 gives "播放", while 120 gives resume from
            // clock(120). After the null branch, progress is smart-cast to non-null.
            val playLabel = when {
                player.isCurrent(lesson) -> "▶︎ 正在播放 · 打开播放页"
                progress == null -> "▶︎ 播放"
                progress.finished -> "▶︎ 再听一遍"
                progress.position > 5 -> "▶︎ 接着听 · 从 ${clock(progress.position)}"
                else -> "▶︎ 播放"
            }
            // The button is disabled when the lesson has no audio URL, so the click handler below
            // runs only when there is audio to play.
            PrimaryButton(
                title = playLabel,
                enabled = lesson.audioUrl != null,
                modifier = Modifier.padding(top = 16.dp)
            ) {
                // On the current lesson it only resumes if paused and never restarts; any other
                // lesson starts playing with its book. Either way the player page opens
                // afterwards.
                if (player.isCurrent(lesson)) {
                    if (!player.isPlaying) player.resume()
                } else {
                    player.play(lesson, ref.book)
                }
                nav.openPlayer()
            }
            
            val guide = Guides.of(lesson)
            // The materials section appears only when at least one of the five sources exists.
            // guide is looked up once here and passed to GuideRow.
            if (lesson.hasPDF || lesson.hasVideo || notes.isNotEmpty() || hasTranscript || guide != null) {
                SectionTitle("本课资料")
                Card {
                    GuideRow(guide)
                    if (lesson.hasPDF) {
                        ListRow(
                            title = "PDF 讲义",
                            subtitle = "在应用内打开 · 支持离线",
                            modifier = Modifier.clickable { openUrl(context, lesson.fileUrl!!) }
                        )
                        RowDivider()
                    }
                    if (lesson.hasVideo) {
                        ListRow(
                            title = "共修视频回听",
                            subtitle = lesson.day ?: "未标注日期",
                            modifier = Modifier.clickable { openUrl(context, lesson.videoUrl!!) }
                        )
                        RowDivider()
                    }
                    if (notes.isNotEmpty()) {
                        ListRow(
                            title = "共修笔录",
                            subtitle = "${notes.size} 页 · 拍照留存",
                            modifier = Modifier.clickable { nav.push(Route.Notes) }
                        )
                        RowDivider()
                    }
                    if (hasTranscript) {
                        // Reading through the delegate subscribes this composition to the state.
                        // The click handler writes .value directly because a delegated val is
                        // read-only.
                        val showTranscript by showTranscriptDelegate
                        ListRow(
                            title = "音频转文稿",
                            subtitle = if (showTranscript) "收起" else "跟随开示阅读",
                            modifier = Modifier.clickable { showTranscriptDelegate.value = !showTranscriptDelegate.value }
                        )
                        
                            // The note and the dialog exist only while the transcript is shown.
                            // The dialog's dismiss callback sets the state back to false, which
                            // also flips the row subtitle to its collapsed text. Its other
                            // callback pushes the login route.
                            if (showTranscript) {
                                Text(
                                    text = "AI 自动转写，仅供阅读辅助；以音频为准。",
                                    style = T.sans(11),
                                    color = T.muted,
                                    modifier = Modifier.padding(start = 23.dp, end = 14.dp, top = 4.dp, bottom = 12.dp)
                                )
                                TranscriptDialog(ref.book, lesson, { nav.push(Route.Login) }) {
                                    showTranscriptDelegate.value = false
                                }
                            }
                    }
                }
            }
            NextAndSpeaker()
        }
    }

    /** The discussion guide's row, when the lesson has one. */
    @Composable
    fun GuideRow(guide: Guide?) {
        // A null guide renders nothing. Unlike the rows in invoke, this row is not followed by a
        // divider.
        guide?.let {
            ListRow(
                title = it.title, subtitle = it.caption,
                onClick = { nav.push(Route.Guide(lesson.id)) }
            )
        }
    }

    /** The next lesson's card, the speaker line and the source note. */
    @Composable
    fun ColumnScope.NextAndSpeaker() {
        // This is an extension on ColumnScope so invoke can call it inside with(scope). The
        // next-lesson card appears only when library.next returns a lesson; the speaker row and
        // source note are always drawn.
        library.next(lesson.id)?.let { nextLesson ->
        
            SectionTitle("下一课")
            Card {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .clickable {
                            nav.push(Route.Lesson(nextLesson.id))
                        }
                        .padding(14.dp)
                ) {
                    BookCover(ref.book, 46.dp)
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(
                            text = nextLesson.title,
                            style = T.sans(17),
                            color = T.ink,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2
                        )
                        // Shows index plus one, so index 0 reads "第 1 课".
                        Text(
                            text = ref.book.name + " · 第 " + (index + 1) + " 课",
                            style = T.sans(13),
                            color = T.muted
                        )
                    }
                    Text(text = "›", style = T.sans(24), color = T.sand2)
                }
            }
        }
        Row(
            modifier = Modifier.padding(top = 20.dp)
        ) {
            // The name shown comes from the series, but the click opens the speaker page keyed by
            // lesson.speakerName.
            Text(
                text = series.teacher,
                style = T.sans(15, FontWeight.Medium),
                color = T.brown,
                modifier = Modifier.clickable { nav.push(Route.Speaker(lesson.speakerName)) }
            )
            // Uses index as is, over the series lesson count; for example, index 3 with 10 lessons
            // reads "第 3 / 10 课".
            Text(
                text = " · " + ref.book.name + " · 第 " + index + " / " + series.lessons.size + " 课",
                style = T.sans(15),
                color = T.muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        SourceNote(
            lesson,
            modifier = Modifier.padding(top = 12.dp)
        )
    }
}
