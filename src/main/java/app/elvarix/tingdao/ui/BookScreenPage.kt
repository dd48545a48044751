/*
 * Draws a book's detail page into the caller's column: a header with cover and summary, an
 * optional description, then one of three lesson layouts. The layout is chosen from whether
 * chapters exist, the chapter/speaker tab, and how many series the book has. The tab, the selected
 * chapter and the set of expanded series ids are MutableStates owned by the caller. Clicks here
 * write into them, and Compose recomposes the page from the new values. Only the tab choice is
 * also saved, to SharedPreferences under "bookTab".
 */
package app.elvarix.tingdao.ui

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.elvarix.tingdao.model.Book
import app.elvarix.tingdao.model.ChapterItem
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.Library
import app.elvarix.tingdao.model.Player
import app.elvarix.tingdao.model.Series
import app.elvarix.tingdao.model.Store

/**
 * Page content of the book screen: header, optional description,
 * chapter/speaker tab switch and the lesson lists.
 */
class BookScreenPage(
    private val lib: Library,
    private val book: Book,
    private val hasChapters: Boolean,
    private val chapters: List<Pair<Int, List<ChapterItem>>>,
    private val intro: List<Lesson>,
    private val chapterState: MutableState<Int>,
    private val series: List<Series>,
    private val store: Store,
    private val prefs: SharedPreferences,
    private val byChapterState: MutableState<Boolean>,
    private val player: Player,
    private val expandedState: MutableState<Set<String>>,
) {
    /**
     * Page is an extension on ColumnScope, so each top-level element is emitted straight into the
     * caller's column.
     */
    @Composable
    fun ColumnScope.Page() {
            val nav = LocalNav.current
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // When the album has a cover image, it is shown at 112dp; otherwise a placeholder
                // built from the book's initial and category is shown at 88dp.
                if (lib.album(book)?.cover != null) BookCover(book, 112.dp) else Cover(book.initial, 88.dp, category = book.category)
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(book.name, style = T.serif(28), color = T.brown)
                    // The teacher, kind and date details only make sense for one series; with
                    // several series the line shows just the series count and the total lesson
                    // count.
                    if (series.size == 1) {
                        val s = series[0]
                        val kindLabel = if (book.category == "系列") "专辑" else book.category
                        val updating = if (book.isUpdating) " · 每周更新" else ""
                        Text("${s.teacher} · $kindLabel$updating", style = T.sans(15), color = T.muted)
                        // listOfNotNull drops the date part when earliestDate is null or empty, so
                        // a book with no date and 12 lessons shows only "共 12 课", or the
                        // flat-series unit when s.flat is true.
                        val meta = listOfNotNull(book.earliestDate?.takeIf { it.isNotEmpty() }?.plus(" 起"), "共 ${book.lessonCount} ${if (s.flat) "场" else "课"}")
                        Text(meta.joinToString(" · "), style = T.sans(13), color = T.muted)
                    } else {
                        Text("${series.size} 个系列 · ${book.lessonCount} 课", style = T.sans(15), color = T.muted)
                    }
                }
            }
            // Shown only when both the album lookup and its desc are non-null.
            lib.album(book)?.desc?.let { desc -> Text(desc, modifier = Modifier.padding(top = 14.dp), style = T.sans(15), color = T.muted) }

            // Without chapters, no tab switch is drawn and the byChapterState check below is
            // skipped, so the speaker-style layouts are used.
            if (hasChapters) {
                Row(
                    modifier = Modifier
                        .padding(top = 16.dp, bottom = 14.dp)
                        .fillMaxWidth()
                        .background(T.soft, RoundedCornerShape(10.dp))
                        .padding(2.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each pair is a tab value and its label; the tab whose value equals
                    // byChapterState is drawn as active.
                    listOf(true to "按章", false to "按讲员").forEach { (byChapter, label) ->
                        val active = byChapter == byChapterState.value
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(34.dp)
                                .background(if (active) T.surface else T.soft, RoundedCornerShape(8.dp))
                                .clickable {
                                    // Updating the state first redraws the page at once; apply()
                                    // then persists the choice asynchronously.
                                    byChapterState.value = byChapter
                                    prefs.edit().putString("bookTab", if (byChapter) "chapter" else "speaker").apply()
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                label,
                                style = T.sans(14, if (active) FontWeight.SemiBold else FontWeight.Normal),
                                color = T.ink,
                            )
                        }
                    }
                }
            }

            if (hasChapters && byChapterState.value) {
                // ---- progressive disclosure: chapter grid -> one chapter's list ----
                ChapterGrid(chapters, intro, chapterState.value) { chapterState.value = it }
                // INTRO marks the bucket of lessons with no parsed chapter. Those lessons are
                // wrapped as ChapterItem with a null second argument. Any other value is looked up
                // by chapter number, and an unknown number yields an empty list, so the title
                // reads "· 0 课".
                val selected = if (chapterState.value == INTRO) {
                    intro.map { ChapterItem(it, null, book) }
                } else {
                    chapters.firstOrNull { it.first == chapterState.value }?.second.orEmpty()
                }
                SectionTitle(if (chapterState.value == INTRO) "概论 / 绪论 · ${selected.size} 课" else "第 ${chapterState.value} 章 · ${selected.size} 课")
                if (chapterState.value == INTRO) {
                    Text(
                        "这些课还没解析出章号，暂时放在这里",
                        style = T.sans(13),
                        color = T.muted,
                        modifier = Modifier.padding(bottom = 8.dp),
                    )
                }
                Card { BookChaptersContent(selected, lib, book) }
            } else if (series.size == 1) {
                val s = series[0]
                // The progress block appears only after at least one lesson is done or something
                // has been played.
                val done = store.done(s)
                val played = store.lastPlayed(s) != null
                if (done > 0 || played) {
                    Column(modifier = Modifier.padding(top = 18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row {
                            Text("已同行 $done / ${s.lessons.size} 课", style = T.sans(15), color = T.muted)
                            Spacer(Modifier.weight(1f))
                            store.nextLesson(s)?.let { Text("下一课 ${it.title}", style = T.sans(15), color = T.muted) }
                        }
                        // maxOf keeps the divisor at least 1, so an empty series gives 0 instead
                        // of dividing by zero; 3 done of 12 gives 0.25.
                        ProgressLine(done.toDouble() / maxOf(s.lessons.size, 1), height = 6.dp)
                    }
                }
                // The play button is shown only when nextLesson returns a lesson, and its wording
                // depends on whether this series was played before.
                store.nextLesson(s)?.let { nxt ->
                    PrimaryButton(
                        if (played) "▶︎ 接着听 ${nxt.title}" else "▶︎ 从 ${nxt.title} 开始",
                        modifier = Modifier.padding(top = 14.dp),
                    ) { nav.openLesson(nxt.id) }
                }
                SectionTitle("全部课程")
                Card { BookSeriesLessons(s) }
            } else {
                series.forEach { s ->
                    val done = store.done(s); val played = store.lastPlayed(s) != null
                    val nxt = store.nextLesson(s)
                    val open = expandedState.value.contains(s.id)
                    // A collapsed series shows a two-lesson window starting at the next lesson.
                    // withIndex keeps each lesson's original position, so if the next lesson is at
                    // index 5 of 10, the entries shown are 5 and 6. With no next lesson, the
                    // window starts at 0. An expanded series shows every lesson.
                    val shown = if (open) s.lessons.withIndex().toList() else s.lessons.withIndex().toList().drop(nxt?.let { s.lessons.indexOf(it) } ?: 0).take(2)
                    Row(
                        modifier = Modifier.padding(top = 24.dp, bottom = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SpeakerMark(s.teacher, 52.dp)
                        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            Text("${s.teacher} · ${s.book.name}", style = T.sans(20, FontWeight.SemiBold), color = T.ink)
                            // A series that has been played shows progress and, if available, its
                            // next lesson; an unplayed one shows only its size.
                            val meta = if (played)
                                "已同行 $done / ${s.lessons.size} 课" + (store.nextLesson(s)?.let { " · 下一课 ${it.title}" } ?: "")
                            else
                                "${s.lessons.size} 课 · 未开始"
                            Text(meta, style = T.sans(13), color = T.muted)
                        }
                    }
                    // The visible slice, the open flag and the shared expanded set are handed to
                    // BookLessonsContent, which renders this series' card.
                    Card { with(BookLessonsContent(shown, open, s, expandedState)) { Content() } }
                }
            }
        
    }
}
