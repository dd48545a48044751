/*
 * Draws the full-screen player for whichever lesson the shared player currently holds. It reads
 * the library, store, account and player from composition locals and lays out a top bar, the
 * cover, titles, scrubber, transport controls and two rows of tools. Local state opens three
 * overlays: the transcript dialog, a spot-report sheet and a note sheet. The note sheet's
 * visibility, text and timestamp are MutableState objects created in PlayerScreen and handed to
 * NoteSheet, so the button that fills them and the sheet that reads them share one copy. Both
 * sheets keep the lesson they opened with.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.PlaylistPlay
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Feedback
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.elvarix.tingdao.model.Guides
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.Sources
import app.elvarix.tingdao.model.Store
import app.elvarix.tingdao.model.Transcripts
import app.elvarix.tingdao.model.fullTitle

/**
 * Icon form of Tool: wraps the vector in a 24dp Icon and forwards to the content form. The tint
 * follows the same dim rule as the label, so the icon and its text always match.
 */
@Composable
private fun RowScope.Tool(
    icon: ImageVector, label: String,
    selected: Boolean = true, dim: Boolean = false, onClick: () -> Unit
) = Tool(
    { Icon(icon, null, Modifier.size(24.dp), tint = if (dim) T.muted else T.brown) },
    label, selected, dim, onClick = onClick
)

@Composable
private fun RowScope.Tool(
    content: @Composable () -> Unit, label: String,
    selected: Boolean = true, dim: Boolean = false, onClick: () -> Unit
) {
    // weight(1f) gives every Tool in a row an equal share of its width. When selected is false the
    // column drops to 40% opacity and clickable is disabled, so selected works as an enabled flag
    // rather than a highlight.
    Column(
        modifier = Modifier
            .weight(1f)
            .heightIn(min = 56.dp)
            .alpha(if (selected) 1f else 0.4f)
            .clickable(enabled = selected, onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 图标位固定26dp高，各列的图标和文字对齐
        Box(Modifier.height(26.dp), contentAlignment = Alignment.Center, content = { content() })
        Text(
            label,
            color = if (dim) T.muted else T.brown,
            style = T.sans(13),
            modifier = Modifier.padding(top = 4.dp)
        )
    }
}

/**
 * Returns at once and draws nothing when the player has no current lesson. Otherwise book and
 * lesson are destructured from player.current and every section below is derived from them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PlayerScreen(onClose: () -> Unit, onOpenRoute: (Route) -> Unit) {
    val lib = LocalLib.current
    val store = LocalStore.current
    val player = LocalPlayer.current
    val context = LocalContext.current
    val (book, lesson) = player.current ?: return
    val ref = lib.ref(lesson.id)
    val series = ref?.series
    // 笔记类的课一进来就打开文稿
    var showTranscript by remember(lesson.id) { mutableStateOf(book.category == "笔记") }
    // Keyed on the transcript key rather than the lesson, so the load is repeated only when that
    // key changes.
    LaunchedEffect(Transcripts.keyFor(lesson)) { Transcripts.load(lesson) }
    if (showTranscript) {
        // The first callback closes the dialog and then routes to login; the second only closes
        // it.
        TranscriptDialog(
            book, lesson,
            { showTranscript = false; onOpenRoute(Route.Login) },
            { showTranscript = false }
        )
    }
    // indexOf gives -1 when the lesson is not in its series, which shows as "0 / n". With no
    // series at all the fallback shows "1 / 1".
    val lessonIdx = series?.lessons?.indexOf(lesson) ?: 0
    val total = series?.lessons?.size ?: 1
    val account = LocalAccount.current
    LaunchedEffect(lesson.id) { account.ensureLikeCount(lesson.id) }
    // Held as state objects, not only as delegated vars, because NoteSheet needs the same
    // instances. The vars below are local views of them for the button handlers.
    val noting = remember { mutableStateOf(false) }
    var showSheet by noting
    // 报错的时间点，非空时弹出报错面板
    var reportTime by remember { mutableStateOf<Double?>(null) }
    val note = remember { mutableStateOf("") }
    var noteText by note
    val noteAt = remember { mutableDoubleStateOf(0.0) }
    var noteTime by noteAt

    // The background and tap catcher come before systemBarsPadding, so they also cover the system
    // bar area.
    Column(
        Modifier
            .fillMaxSize()
            // 播放页盖住整个应用：自己的底色，点按不漏到下面
            .background(T.cream).pointerInput(Unit) { detectTapGestures { } }.systemBarsPadding()
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // 顶栏
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) { // 有文稿时显示「播放器 / 文稿同屏」切换
            IconButton(onClick = onClose, modifier = Modifier.size(T.hit)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null, Modifier.size(24.dp), tint = T.brown)
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                if (Transcripts.has(lesson)) {
                    // Pill toggle: the "player" half is always drawn as the active one and is not
                    // clickable. Only the other half acts, by opening the transcript.
                    Row(
                        Modifier
                            .background(T.soft, RoundedCornerShape(999.dp))
                            .border(1.dp, T.line, RoundedCornerShape(999.dp))
                            .padding(3.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            "播放器", color = T.cream, style = T.sans(13, FontWeight.SemiBold),
                            modifier = Modifier
                                .background(T.brown, RoundedCornerShape(999.dp)).padding(horizontal = 14.dp, vertical = 5.dp)
                        )
                        Text(
                            "文稿同屏", color = T.muted, style = T.sans(13, FontWeight.Medium),
                            modifier = Modifier
                                .clickable { showTranscript = true }
                                .padding(horizontal = 14.dp, vertical = 5.dp)
                        )
                    }
                } else {
                    Text(
                        "${book.name} · ${lessonIdx + 1} / $total",
                        color = T.muted, style = T.sans(15, FontWeight.SemiBold),
                        textAlign = TextAlign.Center
                    )
                }
            }
            LessonShareButton(lesson, Modifier.size(T.hit))
        }

        // 封面：课有自己的封面时用宽图，否则用书的封面
        Spacer(Modifier.weight(1f).heightIn(min = 10.dp))
        if (lesson.cover != null) {
            // The lambda is WideCover's fallback, the same book cover used when the lesson has no
            // cover of its own.
            WideCover(lesson.cover) { Cover(book.initial, 216.dp, false, book.category, book.name) }
        } else {
            Cover(book.initial, 216.dp, false, book.category, book.name)
        }
        Spacer(Modifier.weight(1f).heightIn(min = 10.dp))

        Text(
            fullTitle(book, lesson),
            color = T.brown, style = T.serif(25), textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        // listOfNotNull drops a missing teacher or day. For example, with no teacher and day "D"
        // this gives "Name · 3/10 · D".
        Text(
            listOfNotNull("${book.name} · ${lessonIdx + 1}/$total", lesson.teacher, lesson.day).joinToString(" · "),
            color = T.muted, style = T.sans(14),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier.padding(top = 6.dp)
        )
        // Shown only when the lesson has a source. Tapping the attribution opens the transcript,
        // as the transcript buttons do.
        Sources.of(lesson)?.let { src ->
            Text("合成配音，非讲员本人 · 原讲道 © ${src.org}",
                color = T.muted.copy(alpha = 0.85f), style = T.sans(12),
                modifier = Modifier
                    .padding(top = 4.dp)
                    .clickable { showTranscript = true }
                    .padding(horizontal = 8.dp, vertical = 2.dp))
        }

        // Dragging the scrubber seeks to an absolute time, while the transport below skips 30
        // seconds relative to the current position.
        Box(Modifier.padding(top = 24.dp)) {
            Scrubber(player.time, player.duration, player.isPlaying) { player.seek(it) }
        }

        Transport(
            isPlaying = player.isPlaying,
            onToggle = player::toggle,
            onSeek = player::skip,
            style = TransportStyle.Full,
            backSeconds = 30.0, forwardSeconds = 30.0,
            modifier = Modifier.padding(top = 10.dp)
        )

        // 工具行：每列上图标下字，等宽分布
        Row(Modifier.padding(top = 20.dp).fillMaxWidth(), verticalAlignment = Alignment.Top) {
            val rate = player.rate
            Tool({
                // 1× 和 1.5× 只显示一位小数
                val rateText = if (rate == 1f || rate == 1.5f) "%.1f×".format(rate) else "%.2f×".format(rate)
                Text(rateText, color = T.brown, style = T.sans(17, FontWeight.SemiBold))
            }, "倍速") { player.cycleRate() }
            Tool(Icons.Outlined.EditNote, "记一句") {
                // Takes the timestamp when the button is pressed and clears the previous text
                // before showing the sheet, so each note starts empty and tied to that moment.
                noteTime = player.noteTimestamp
                noteText = ""
                showSheet = true
            }
            val liked = account.myLikes.contains(lesson.id)
            // The label shows the count when it is above zero and the plain word otherwise. The
            // count is requested by the LaunchedEffect keyed on lesson.id above.
            Tool(
                if (liked) Icons.Filled.ThumbUp else Icons.Outlined.ThumbUp,
                if (account.likeCount(lesson.id) > 0) "${account.likeCount(lesson.id)}" else "点赞"
            ) { if (!account.toggleLike(lesson.id)) onOpenRoute(Route.Login) } // 点赞失败时先去登录
            val fav = store.isFavorite(lesson.id)
            Tool(
                if (fav) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                "收藏"
            ) { store.toggleFavorite(lesson.id) }
            // Disabled and faded through selected when the player has no next lesson.
            Tool(
                Icons.Default.SkipNext, "下一课",
                selected = player.nextLesson != null, dim = false,
                onClick = { player.playNext() }
            )
        }

        // 第二行按按钮个数占宽度，与上一行的五等分对齐
        val hasText = Transcripts.has(lesson)
        // One slot each for the autoplay toggle and report, which are always present, plus one
        // each for the transcript and original-audio tools. This gives 2 to 4 tools.
        val toolCount = (if (hasText) 1 else 0) + 2 + (if (lesson.originalAudioUrl != null) 1 else 0)
        // The width fraction is toolCount/5, so each weighted Tool gets exactly one fifth of the
        // full width. For example, 4 tools → 0.8 width, matching four columns of the five-column
        // row above.
        Row(Modifier.padding(top = 6.dp).fillMaxWidth(toolCount / 5f), verticalAlignment = Alignment.Top) {
            if (hasText) Tool(Icons.Outlined.Article, "文字版") { showTranscript = true }
            // Always enabled. dim only greys the icon and label while autoplay is off.
            Tool(
                Icons.AutoMirrored.Outlined.PlaylistPlay,
                if (store.autoNext) "连播 开" else "连播 关", selected = true, dim = !store.autoNext,
                onClick = { store.autoNext = !store.autoNext }
            )
            if (lesson.originalAudioUrl != null) {
                Tool(
                    Icons.Outlined.GraphicEq,
                    if (player.useOriginal) "官网原音频" else "降噪版"
                ) { player.switchLine() }
            }
            // Recording the current time makes reportTime non-null, which opens the report sheet
            // below.
            Tool(Icons.Outlined.Feedback, "报错") { reportTime = player.time }
        }

        // 录音版本切换
        if (lesson.audioAlts.isNotEmpty()) {
            // The first label is the lesson's own recording. The highlighted label is the selected
            // alternate's label, or the main label when no alternate is chosen.
            val alt = player.altOf(lesson)
            val curLabel = alt?.label ?: lesson.audioLabel
            val labels = listOf(lesson.audioLabel) + lesson.audioAlts.map { it.label }
            Row(
                Modifier
                    .padding(top = 14.dp)
                    .border(1.dp, T.muted.copy(alpha = 0.35f), RoundedCornerShape(50))
                    .padding(3.dp),
                verticalAlignment = Alignment.Top
            ) {
                for (label in labels) {
                    val on = label == curLabel
                    Text(
                        label,
                        style = T.sans(13, if (on) FontWeight.SemiBold else FontWeight.Normal),
                        color = if (on) T.surface else T.muted,
                        modifier = Modifier
                            .background(if (on) T.brown else Color.Transparent, RoundedCornerShape(50))
                            .clickable { player.switchAlt(label) }
                            .padding(horizontal = 14.dp, vertical = 6.dp)
                    )
                }
            }
        }

        val nextLesson = player.nextLesson
        // Only the first true branch shows: a load failure beats the intro notice, which beats the
        // autoplay notice. When none holds, the line is empty.
        when {
            player.loadFailed -> Text(
                "这课音频暂时打不开，稍后再试",
                color = T.brown, style = T.sans(15, FontWeight.Medium),
                modifier = Modifier.padding(top = 14.dp)
            )
            player.inIntro -> Text(
                "正在播放来源声明，随后开始本课（拖动或快进可跳过）",
                color = T.muted, style = T.sans(13),
                modifier = Modifier.padding(top = 14.dp)
            )
            nextLesson != null && store.autoNext -> Text(
                "听完自动播放 ${nextLesson.title}",
                color = T.muted, style = T.sans(13),
                modifier = Modifier.padding(top = 14.dp)
            )
        }

        // 学习入口（有讨论/PDF/视频/笔记时才显示）
        val guide = Guides.of(lesson)
        val notes = store.notesFor(lesson.id)
        // The row appears only if at least one study entry exists, and it scrolls horizontally
        // when the pills overflow.
        if (guide != null || lesson.hasPDF || lesson.hasVideo || notes.isNotEmpty()) {
            Row(
                Modifier
                    .padding(top = 14.dp)
                    .horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("本课学习", color = T.muted, style = T.sans(13))
                if (guide != null) StudyPill("小组讨论") { onOpenRoute(Route.Guide(lesson.id)) }
                if (lesson.hasPDF) {
                    // Relies on hasPDF meaning fileUrl is set, and below on hasVideo meaning
                    // videoUrl is set.
                    StudyPill("${lesson.pdfLabel} PDF") { openUrl(context, lesson.fileUrl!!) }
                }
                if (lesson.hasVideo) {
                    StudyPill("视频") {
                        if (player.isPlaying) player.pause() // 打开视频前先暂停
                        openUrl(context, lesson.videoUrl!!)
                    }
                }
                if (notes.isNotEmpty()) StudyPill("我的笔记 ${notes.size}") { onOpenRoute(Route.Notes) }
            }
        }
        // Pushes the content up from the bottom edge while keeping at least 16dp beneath it.
        Spacer(Modifier.weight(1f).heightIn(min = 16.dp))
    }

    // Dismissing the sheet clears reportTime, which removes it.
    reportTime?.let { t ->
        // The lesson the sheet opened in: autoplay may move the player on while it is open.
        val reported = remember { lesson }
        // 报错时间点往前 3 秒所在的文稿段
        val seg = remember(t) {
            // Looks 3 seconds back, clamped at zero. For example, t = 10 matches the last segment
            // starting at or before 7, and t = 2 matches only segments starting at 0. With no
            // transcript, or no segment that early, seg is null and null start and text are
            // passed.
            Transcripts.segments(reported)?.lastOrNull { it.s <= maxOf(0.0, t - 3) }
        }
        SpotReportSheet(reported.id, t, seg?.s, seg?.t, Transcripts.keyFor(reported)) { reportTime = null }
    }

    // Always composed; it shows nothing unless noting is true.
    NoteSheet(store, lesson, noting, noteAt, note)
}

/** 记一句的面板（播放页，和课程页的新建笔记）：PlayerScreenSheetContent 记在 [noteAt] 这个时间点 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NoteSheet(store: Store, lesson: Lesson, noting: MutableState<Boolean>, noteAt: MutableDoubleState, note: MutableState<String>) {
    // The same state object the note button sets, so dismissing the sheet here also updates
    // PlayerScreen.
    var showSheet by noting
    if (showSheet) {
        // The lesson the sheet opened in: autoplay may move the player on while it is open.
        val noted = remember { lesson }
        val cream = T.cream
        // skipPartiallyExpanded makes the sheet open fully at once instead of stopping at half
        // height.
        val noteState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { showSheet = false },
            sheetState = noteState,
            containerColor = cream
        ) {
            PlayerScreenSheetContent(store, noted, noting, noteAt, note)
        }
    }
}

// 原先较简的记一句面板：只有输入框和保存；现在用 PlayerScreenSheetContent
@Composable
private fun PlainNoteSheet(store: Store, lesson: Lesson, noting: MutableState<Boolean>, noteTime: Double, note: MutableState<String>) {
    // Saves the note with the lesson id, the given time and the current text, then hides the sheet
    // through the shared flag.
    var showSheet by noting; var noteText by note
    Column(Modifier.padding(horizontal = 24.dp, vertical = 12.dp)) {
        OutlinedTextField(noteText, { noteText = it }, Modifier.fillMaxWidth())
        TextButton(onClick = {
            store.addNote(lesson.id, noteTime, noteText)
            showSheet = false
        }) { Text("保存", color = T.brown, style = T.sans(15)) }
    }
}

/**
 * clickable sits between border and padding, so the whole padded pill inside the border responds
 * to taps.
 */
@Composable
private fun StudyPill(label: String, onClick: () -> Unit) {
    Text(
        label, color = T.brown, style = T.sans(14, FontWeight.Medium),
        modifier = Modifier
            .border(1.dp, T.brown.copy(alpha = 0.4f), RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    )
}

// 水平镜像
fun Modifier.graphicsFlip(): Modifier = this.then(Modifier.graphicsLayer { scaleX = -1f })
