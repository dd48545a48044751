/*
 * Compose screens for reading lesson discussion guides and sermon notes, plus a home-page strip of
 * note books. GuideScreen and SermonNoteScreen both load their text asynchronously into remembered
 * state keyed by id, and show loading or failure text until it arrives. SermonNoteScreen passes
 * the loaded text to MarkdownBody, a line-by-line renderer that uses inline for bold spans. Before
 * that, it checks whether a lesson in the "笔记" books already points at the note, and if so it
 * swaps itself for that lesson's route. NoteAudioBar runs its own ExoPlayer for the note's
 * recording, pauses the app-wide player before playing, and polls position every 500 ms.
 */
package app.elvarix.tingdao.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.elvarix.tingdao.model.Endpoints
import app.elvarix.tingdao.model.Guides
import app.elvarix.tingdao.model.SermonNotes
import kotlinx.coroutines.delay

/// 小组讨论指南：按课程取出指南正文，用 Markdown 显示。
@Composable
fun GuideScreen(lessonId: String) {
    val ctx = LocalContext.current
    val nav = LocalNav.current
    val library = LocalLib.current
    val ref = library.ref(lessonId)
    val guide = ref?.let { Guides.of(it.lesson) }
    // Both states are keyed on lessonId, so switching lessons resets the text to null and clears
    // the failure flag. They are kept as state objects rather than only delegates because
    // GuideScreenContent receives them directly.
    val mdState = remember(lessonId) { mutableStateOf<String?>(null) }
    val failedState = remember(lessonId) { mutableStateOf(false) }
    var md by mdState
    var failed by failedState
    // Nothing loads while guide is null, so md stays null. failed becomes true only when
    // Guides.text returns null.
    LaunchedEffect(lessonId, guide) {
        if (guide != null) {
            md = Guides.text(ctx, guide)
            failed = md == null
        }
    }

    Page(title = guide?.title ?: "小组讨论", scroll = false) {
        when {
            ref == null -> Empty("讨论指南已经放回书单了\n可以从讲义书单再选一篇")
            guide == null -> {
                Empty("这一课暂时没有讨论指南\n讲解语音更新后会补上")
                PrimaryButton("查看讲解", outlined = true) {
                    // Popping before pushing replaces this page, so Back does not return to the
                    // empty guide screen.
                    nav.pop()
                    nav.push(Route.Lesson(ref.lesson.id))
                }
            }
            else -> GuideScreenContent(ref, guide, nav, ctx, mdState, failedState)(this)
        }
    }
}

// —— Markdown 阅读 ——

@Composable
internal fun MarkdownBody(md: String) {
    val uriHandler = LocalUriHandler.current
    val brown = T.brown
    // 连续的普通行会被合并成一段。
    val pending = ArrayList<String>()
    var paraSmall = false

    @Composable
    fun flushParagraph() {
        if (pending.isEmpty()) return
        val text = pending.joinToString("\n")
        pending.clear()
        val url = Regex("""https?://\S+""").find(text)?.value
        Text(
            text = inline(brown, text),
            modifier = Modifier
                .padding(bottom = 12.dp)
                .then(if (url != null) Modifier.clickable { runCatching { uriHandler.openUri(url) } } else Modifier),
            color = if (paraSmall) T.muted else T.ink,
            style = if (paraSmall) T.sans(14) else T.sans(17).copy(lineHeight = 28.sp),
        )
        // paraSmall is reset only after a non-empty paragraph is drawn, because the early return
        // above skips this when pending is empty.
        paraSmall = false
    }

    // The order of the when branches matters. Bullets are tested first, and "---" is tested before
    // headings. A line matching none of them joins the pending paragraph.
    md.lines().forEach { raw ->
        val line = raw.trimEnd()
        val bullet = Regex("""^(\s*)([-*]|\d+\.)\s+(.*)$""").find(line)
        val heading = Regex("""^(#{1,4})\s+(.*)$""").find(line)
        when {
            bullet != null -> {
                flushParagraph()
                // Two leading spaces make one indent level, and integer division drops any odd
                // space. For example, 4 spaces give level 2 and 36dp of padding, while 3 spaces
                // give level 1.
                val level = bullet.groupValues[1].length / 2
                // A dash or star becomes a bullet dot. A numbered marker such as "3." is shown as
                // written.
                val marker = bullet.groupValues[2].let { if (it == "-" || it == "*") "•" else it }
                Row(
                    modifier = Modifier.padding(start = (18 * level).dp, bottom = 6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = marker,
                        color = brown,
                        style = T.sans(17),
                        modifier = Modifier.widthIn(min = 22.dp),
                    )
                    Text(
                        text = inline(brown, bullet.groupValues[3]),
                        color = T.ink,
                        style = T.sans(17).copy(lineHeight = 28.sp),
                    )
                }
            }
            // Lines are already trimmed at the end, so whitespace-only lines count as blank here;
            // they only end the current paragraph.
            line.isBlank() -> flushParagraph()
            line == "---" -> {
                // 章节分隔线。
                flushParagraph()
                Box(Modifier
                    .padding(vertical = 14.dp)
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(T.line))
            }
            heading != null -> {
                flushParagraph()
                val level = heading.groupValues[1].length
                // The regex allows 1 to 4 hashes, so the list index is 0 to 2. Sizes come out as
                // 1→24, 2→19, 3→17 and 4→16. A line like "##### x" fails the regex and stays plain
                // text.
                val size = if (level == 1) 24 else listOf(19, 17, 16)[level - 2]
                Text(
                    text = inline(brown, heading.groupValues[2]),
                    modifier = Modifier.padding(
                        top = if (level == 1) 8.dp else if (level == 2) 22.dp else 14.dp,
                        bottom = 8.dp,
                    ),
                    color = brown,
                    style = if (level == 1) T.serif(size)
                    else T.sans(size, FontWeight.SemiBold),
                )
                // 一级标题之后的第一段用小字显示。
                paraSmall = (level == 1)
            }
            else -> pending.add(line)
        }
    }
    // This draws trailing lines that had no blank line after them.
    flushParagraph()
}

/// 行内只处理 **加粗**，其余 Markdown 保持原样。
private fun inline(brown: Color, s: String): AnnotatedString = buildAnnotatedString {
    // The loop consumes the text pair by pair. For example, "a **b** c **d" gives "a ", then a
    // bold "b", then " c **d" as literal text, because that last ** has no closing partner.
    var rest = s
    while (true) {
        val open = rest.indexOf("**")
        val close = if (open >= 0) rest.indexOf("**", open + 2) else -1
        if (open < 0 || close < 0) {
            append(rest)
            break
        }
        append(rest.substring(0, open))
        withStyle(SpanStyle(color = brown, fontWeight = FontWeight.SemiBold)) {
            append(rest.substring(open + 2, close))
        }
        rest = rest.substring(close + 2)
    }
}

/// 笔记顶部的录音播放条。
@Composable
private fun NoteAudioBar(audioUrl: String, dur: Double) {
    val ctx = LocalContext.current
    val appPlayer = LocalPlayer.current
    // 笔记自备一只播放器，与全局播放器分开；开始播放时先暂停全局播放器。
    val ep = remember(audioUrl) {
        ExoPlayer.Builder(ctx).build().apply {
            setMediaItem(MediaItem.fromUri(Uri.parse(audioUrl)))
            prepare()
        }
    }
    // This state is handed to NoteAudioBarListener, and isPlaying is read from it for the
    // transport UI.
    val playing = remember { mutableStateOf(false) }
    val isPlaying by playing
    var pos by remember { mutableStateOf(0.0) }
    // total starts from the note's dur and is replaced once the player reports a positive
    // duration. ExoPlayer reports a negative value while the duration is unknown.
    var total by remember { mutableStateOf(dur) }
    DisposableEffect(ep) {
        val listener = NoteAudioBarListener(playing)
        ep.addListener(listener)
        // Leaving the page releases the note's player, so its audio stops with the page.
        NoteAudioBarDisposable(ep, listener)
    }
    LaunchedEffect(ep) {
        while (true) {
            // Milliseconds are converted to seconds; for example, 90500 ms becomes 90.5.
            pos = ep.currentPosition / 1000.0
            ep.duration.takeIf { it > 0 }?.let { total = it / 1000.0 }
            delay(500)
        }
    }
    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .fillMaxWidth()
            .background(T.surface, RoundedCornerShape(14.dp))
            .border(1.dp, T.line, RoundedCornerShape(14.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Transport(isPlaying = isPlaying, onToggle = {
            if (ep.isPlaying) ep.pause() else {
                if (appPlayer.isPlaying) appPlayer.pause()
                // After playback ends, the player is rewound to 0 first, so pressing play restarts
                // the recording.
                if (ep.playbackState == Player.STATE_ENDED) ep.seekTo(ep.currentMediaItemIndex, 0)
                ep.play()
            }
        }, onSeek = { ep.seekTo(ep.currentMediaItemIndex, ((pos + it).coerceIn(0.0, total) * 1000).toLong()) })
        Column(modifier = Modifier
            .weight(1f)
            .padding(start = 10.dp)) {
            Text("朗读", color = T.muted, style = T.sans(12))
            // The scrubber reports an absolute position in seconds. pos is set at once, so the bar
            // does not wait for the next 500 ms poll.
            Scrubber(pos, total, isPlaying) {
                ep.seekTo(ep.currentMediaItemIndex, (it * 1000).toLong())
                pos = it
            }
        }
    }
}

/// 听道笔记阅读。
@Composable
fun SermonNoteScreen(id: String) {
    val ctx = LocalContext.current
    val note = SermonNotes.byId(id)
    // 笔记若已有对应的课程，直接转到那一课。
    val library = LocalLib.current
    val nav = LocalNav.current
    val lesson = remember(id, library) {
        // Lessons in the "笔记" books are searched for one whose noteId matches, and the result is
        // remembered per id and library.
        library.booksIn("笔记").flatMap { it.lessons }.find { it.noteId == id }
    }
    // The early return keeps the note page from composing while the effect replaces it with the
    // lesson route.
    if (lesson != null) {
        LaunchedEffect(lesson.id) {
            nav.pop()
            nav.push(Route.Lesson(lesson.id))
        }
        return
    }
    var md by remember(id) { mutableStateOf<String?>(null) }
    var failed by remember(id) { mutableStateOf(false) }
    // Loading follows the same pattern as GuideScreen: md stays null until loaded, and failed is
    // set only when SermonNotes.text returns null.
    LaunchedEffect(id, note) {
        if (note != null) {
            md = SermonNotes.text(ctx, note)
            failed = md == null
        }
    }

    Page(title = "听道笔记", scroll = false) {
        if (note == null) {
            Text("这篇笔记暂时打不开", color = T.muted, style = T.sans(15), modifier = Modifier.padding(16.dp))
        } else {
            // The audio bar appears only when the note has an audio file and Endpoints.audioUrl
            // yields a URL for it.
            note.audio?.let { f -> Endpoints.audioUrl(f)?.let { NoteAudioBar(it, note.dur) } }
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 40.dp),
            ) {
                // md is copied to a local val so the non-null check can smart-cast it.
                val text = md
                when {
                    text != null -> MarkdownBody(text)
                    failed -> Text("笔记暂时打不开，稍后再试", color = T.muted, style = T.sans(15), modifier = Modifier.padding(top = 16.dp))
                    else -> {
                        Text("正在取笔记…", color = T.muted, style = T.sans(15), modifier = Modifier.padding(top = 16.dp))
                    }
                }
            }
        }
    }
}

/// 听道笔记书架。
@Composable
fun SermonNotesScreen() {
    // The page body comes from a prebuilt composable lambda.
    Page(title = "听道笔记", content = ComposableSingletonsSermonNotesKt.pageContent)
}

/// 首页的听道笔记一栏：标题行，加上最多 6 本的横向列表。
@Composable
fun SermonNotesSection() {
    val books = LocalLib.current.booksIn("笔记")
    // When there are no note books, the whole section, heading included, is skipped.
    if (books.isEmpty()) return
    val nav = LocalNav.current
    Row(
        modifier = Modifier
            .fillMaxWidth(1f)
            .padding(start = 0.dp, top = 22.dp, end = 0.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("听道笔记", color = T.muted, style = T.sans(15, FontWeight.SemiBold))
        Spacer(Modifier.weight(1f))
        // "看更多" appears only when some books are hidden, since at most the first six are shown
        // below.
        if (books.size > 6) {
            Text("看更多", color = T.muted, style = T.sans(13), modifier = Modifier.clickable { nav.push(Route.SermonNotes) })
        }
    }
    Row(
        modifier = Modifier
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        books.take(6).forEach { b ->
            AlbumTile(b, Modifier.width(132.dp))
        }
    }
}
