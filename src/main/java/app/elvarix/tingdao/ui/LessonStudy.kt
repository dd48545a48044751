/*
 * Builds the Compose screens for a lesson page, a new note, search, listening history, favorites
 * and the "我的" study page, along with their rows and small helpers. Each screen pulls shared
 * objects from composition locals (library, store, player, navigator, account) and draws through
 * Page, Card and ListRow. A lesson id is resolved by lib.ref into lesson, series and book;
 * progress and notes come from the store, and taps go to player.play or to nav routes. Network and
 * library work runs in coroutines or LaunchedEffect blocks and writes back into remembered state,
 * so the rows redraw when it finishes. These jobs are the English sermon download, library
 * refreshes, like counts and topic stats.
 */
package app.elvarix.tingdao.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.Subject
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.elvarix.tingdao.TingdaoApplication
import app.elvarix.tingdao.UpdateChecker
import app.elvarix.tingdao.model.Account
import app.elvarix.tingdao.model.Book
import app.elvarix.tingdao.model.EnglishSermons
import app.elvarix.tingdao.model.Favorite
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.LibraryUpdate
import app.elvarix.tingdao.model.Guides
import app.elvarix.tingdao.model.Mark
import app.elvarix.tingdao.model.Player
import app.elvarix.tingdao.model.Series
import app.elvarix.tingdao.model.Transcripts
import app.elvarix.tingdao.model.clock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Reads the package info once per composition and builds a line from the version name, the version
 * code and the last update time; if any step throws, the line falls back to an empty string, so an
 * empty Text is drawn.
 */
@Composable
private fun AppVersionLine() {
    val ctx = LocalContext.current
    val line = remember {
        runCatching {
            val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            // longVersionCode only exists from API 28 (P); older devices use the int versionCode,
            // widened to Long so both branches have one type.
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                info.longVersionCode else info.versionCode.toLong()
            // The pattern prints month and day without zero padding or a year, in the China
            // locale.
            val fmt = SimpleDateFormat("M月d日", Locale.CHINA)
            "版本 ${info.versionName} ($code) · ${fmt.format(java.util.Date(info.lastUpdateTime))}"
        }.getOrDefault("")
    }
    // Full width with centred text, so the line sits under the settings cards as a footer.
    Text(line,
        color = T.muted, style = T.sans(12),
        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
}

// 褐色轨道、米白滑块的开关，替代 M3 默认配色
@Composable
internal fun BrownSwitch(checked: Boolean, onChange: (Boolean) -> Unit) {
    // The unchecked state also gets its own colours: a surface-coloured thumb on the track colour
    // with a line-coloured border.
    Switch(
        checked = checked, onCheckedChange = onChange,
        colors = SwitchDefaults.colors(
            checkedThumbColor = T.cream, checkedTrackColor = T.brown,
            uncheckedThumbColor = T.surface, uncheckedTrackColor = T.track,
            uncheckedBorderColor = T.line))
}

// 英文讲道开关：打开时若课程表还没下载就先下载
@Composable
internal fun EnglishRow() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val app = ctx.applicationContext as TingdaoApplication
    // Seeded from the stored preference on first composition only; after that, the local state is
    // what the switch shows.
    var on by remember { mutableStateOf(EnglishSermons.enabled(ctx)) }
    // True while the lesson list downloads; it blocks any further toggling until the fetch
    // returns.
    var loading by remember { mutableStateOf(false) }
    // Holds the failure message, which replaces the subtitle until the next toggle clears it.
    var err by remember { mutableStateOf<String?>(null) }
    // The preference is written before any download starts, so a failed fetch still leaves the
    // stored flag on. A second tap while loading is ignored because set() returns at once.
    fun set(v: Boolean) {
        if (loading) return
        on = v; err = null
        EnglishSermons.setEnabled(ctx, v)
        // The download runs only when turning on with no local copy. Turning off, or turning on
        // when the list is already stored, goes straight to reloading the library.
        if (v && !EnglishSermons.downloaded(ctx)) {
            loading = true
            scope.launch {
                // fetch reports success as a Boolean; on false, err is set and the library is not
                // reloaded, while the switch stays on.
                val ok = EnglishSermons.fetch(ctx)
                loading = false
                if (ok) app.reloadLibrary()
                else err = "英文课程表下载失败，检查网络后再打开"
            }
        } else app.reloadLibrary()
    }
    // Loading text takes priority over the error, and the error takes priority over the default
    // description.
    val sub = when {
        loading -> "正在下载课程表…"
        err != null -> err!!
        else -> "John MacArthur 英文原声，打开后在「英文」分类里"
    }
    // The row tap and the switch both go through set(), so both share the loading guard; the
    // spinner is drawn beside the switch while loading.
    ListRow("英文讲道", sub, onClick = { set(!on) }, trailing = {
        if (loading) CircularProgressIndicator(
            modifier = Modifier.size(18.dp), color = T.brown, strokeWidth = 2.dp)
        BrownSwitch(on) { set(it) }
    })
}

@Composable
fun LessonScreen(lessonId: String) {
    val lib = LocalLib.current
    val store = LocalStore.current
    val player = LocalPlayer.current
    val nav = LocalNav.current
    val ctx = LocalContext.current
    // An id the library can't resolve makes the screen draw nothing.
    val ref = lib.ref(lessonId) ?: return
    val lesson = ref.lesson; val series = ref.series
    // indexOf is 0-based, so adding one gives the 1-based lesson number: the first lesson shows as
    // 第 1 讲.
    val index = series.lessons.indexOf(lesson) + 1
    val progress = store.progress(lesson.id)
    val notes = store.notesFor(lesson.id)
    // Keyed on lesson.id, so opening another lesson starts with the dialog closed. The state
    // object itself is later handed to LessonStudyRows, so the rows there share this flag.
    val transcriptShown = remember(lesson.id) { mutableStateOf(false) }
    var showTranscript by transcriptShown
    // 加载这一讲的逐字稿
    LaunchedEffect(Transcripts.keyFor(lesson)) { Transcripts.load(lesson) }
    val hasTranscript = Transcripts.has(lesson)
    // The dialog gets two callbacks: one pushes the login route, the other closes the dialog by
    // clearing the flag.
    if (showTranscript) TranscriptDialog(ref.book, lesson, { nav.push(Route.Login) }) { showTranscript = false }
    // 拉取点赞人数
    val account = LocalAccount.current
    // The like count is requested once per lesson id; it is not refetched on every recomposition.
    LaunchedEffect(lesson.id) { account.ensureLikeCount(lesson.id) }

    // LessonActions returns a function, which is invoked on the actions scope that Page supplies.
    Page(ref.book.name, actions = {
        LessonActions(account, lesson, nav, store)(this)
    }) {
        Text("第 $index 讲", color = T.brown,
            fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text(lesson.title,
            style = T.serif(28, FontWeight.Bold), fontSize = 28.sp,
            fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 2.dp))
        Text("${lesson.teacherName} · ${clock(lesson.audioDur)}",
            color = T.muted, fontSize = 15.sp, modifier = Modifier.padding(top = 4.dp))
        // The resume hint shows only when the store holds progress for this lesson.
        if (progress != null) {
            Text("已播到 ${clock(progress.position)}",
                color = T.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 2.dp))
        }

        // Playback starts before the player screen opens, so the player has the lesson loaded when
        // it appears.
        Button(onClick = { player.play(lesson, ref.book); nav.openPlayer() },
            // 没有音频的课不能播放（LessonPageContent 的播放钮也是这样）
            enabled = lesson.audioUrl != null,
            colors = ButtonDefaults.buttonColors(containerColor = T.brown, contentColor = T.cream),
            shape = RoundedCornerShape(T.rCard),
            modifier = Modifier.fillMaxWidth().padding(top = 18.dp)) {
            // The icon and the label follow the same test. The current lesson shows 正在播放;
            // otherwise finished progress shows 重新播放, and anything else, including no progress at
            // all, shows 开始播放.
            Icon(if (player.isCurrent(lesson)) Icons.Default.GraphicEq else Icons.Default.PlayArrow,
                contentDescription = null)
            Text(if (player.isCurrent(lesson)) "正在播放"
                 else if (progress?.finished == true) "重新播放" else "开始播放",
                fontWeight = FontWeight.SemiBold)
        }
        // 次要操作：查看讲道本 / 听逐字稿
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The !! relies on fileUrl being non-null whenever hasPDF is true.
            if (lesson.hasPDF) TextButton(onClick = { openUrl(ctx, lesson.fileUrl!!) }) {
                Icon(Icons.Outlined.Description, null, tint = T.brown)
                Spacer(Modifier.width(4.dp)); Text("查看讲道本", color = T.brown)
            }
            if (hasTranscript) TextButton(onClick = { showTranscript = true }) {
                Icon(Icons.Outlined.Subject, null, tint = T.brown)
                Spacer(Modifier.width(4.dp)); Text("听逐字稿", color = T.brown)
            }
        }
        // 下一课与讲员行画的是 LessonPageContent 的那几行
        val page = LessonPageContent(lesson, ref, progress, player, nav, notes, hasTranscript, lib,
            remember { mutableStateOf(false) }, ctx, index, series)
        // 本课学习：讨论、文字版、PDF、视频、我的笔记
        val guide = Guides.of(lesson)
        // The study card is drawn only if at least one of its five sources has something, so an
        // empty card never appears.
        if (guide != null || hasTranscript || lesson.hasPDF || lesson.hasVideo || notes.isNotEmpty()) {
            Card(Modifier.padding(top = 8.dp)) {
                // The shared transcriptShown state lets a row inside the card open the same
                // transcript dialog as the button above.
                LessonStudyRows(guide, nav, lesson, hasTranscript, notes, transcriptShown, ctx, player).run { Content() }
            }
        }

        // Both handout rows read the same fileUrl. When it is null, the subtitle says 暂未提供 and no
        // click handler is passed.
        SectionTitle("讲义")
        ListRow("PPT 讲义", if (lesson.fileUrl == null) "暂未提供" else "PDF 格式",
            leading = { RowIcon(Icons.Outlined.Description) }, onClick = if (lesson.fileUrl == null) null
            else { { openUrl(ctx, lesson.fileUrl!!) } }, trailing = { Chevron() })
        ListRow("美读讲义", if (lesson.fileUrl == null) "暂未提供" else "PDF 格式",
            leading = { RowIcon(Icons.Outlined.MenuBook) }, onClick = if (lesson.fileUrl == null) null
            else { { openUrl(ctx, lesson.fileUrl!!) } }, trailing = { Chevron() })

        // The section action opens the new-note route for this lesson.
        SectionTitle("笔记与划线", action = "新建笔记") { nav.push(Route.NewNote(lesson.id)) }
        Card {
            if (notes.isEmpty()) Empty("还没有笔记——在这里记下你在讲义上划的重点。",
                Modifier.padding(vertical = 10.dp))
            else notes.forEachIndexed { i, n ->
                Row(Modifier.fillMaxWidth().padding(vertical = 9.dp),
                    verticalAlignment = Alignment.Top) {
                    // The note time is truncated to an Int and divided by 60 with integer
                    // division, so a time of 754.9 becomes 754, then 12, and shows as 12′.
                    Text("${n.time.toInt() / 60}′", color = T.brown,
                        fontWeight = FontWeight.Bold, modifier = Modifier.width(40.dp).padding(top = 2.dp))
                    Text(n.text, style = T.serif(17, FontWeight.Normal), fontSize = 17.sp,
                        modifier = Modifier.weight(1f))
                }
                // Dividers go between notes only, never after the last one.
                if (i != notes.lastIndex) Divider(color = T.line)
            }
        }
        // The next-lesson and speaker rows from LessonPageContent are drawn last, below the notes
        // card.
        page.run { NextAndSpeaker() }
        Spacer(Modifier.height(20.dp))
    }
}

// 课程页原先的点赞钮：本地账号点了没反应；课程页现在用 LessonActions
@Composable
private fun LessonScreenLike(account: Account, lesson: Lesson, nav: Nav) {
    // 点赞：未登录先去登录
    TextButton(onClick = {
        if (account.session == null) { nav.push(Route.Login); return@TextButton }
        account.toggleLike(lesson.id)
    }) {
        Icon(Icons.Outlined.Star, null,
            tint = if (lesson.id in account.myLikes) T.accent else T.brown)
        Spacer(Modifier.width(4.dp))
        val n = account.likeCount(lesson.id)
        Text((if (lesson.id in account.myLikes) "已点赞" else "点赞") +
             if (n > 0) " $n" else "", color = T.brown)
    }
}

// 新建笔记：课程页上打开记一句面板，记在已播到的地方；面板关上就回到课程页
@Composable
fun NewNoteScreen(lessonId: String) {
    val store = LocalStore.current; val nav = LocalNav.current
    // An unknown id draws nothing, like LessonScreen.
    val lesson = LocalLib.current.ref(lessonId)?.lesson ?: return
    // Starts true, so the note sheet is open on arrival.
    val noting = remember { mutableStateOf(true) }
    // The full lesson page is drawn first as the backdrop, and the sheet is drawn over it.
    LessonScreen(lessonId)
    // The note time starts at the saved playback position, or 0.0 when there is no progress; the
    // draft text starts empty.
    NoteSheet(store, lesson, noting, remember { mutableDoubleStateOf(store.progress(lessonId)?.position ?: 0.0) },
        remember { mutableStateOf("") })
    // Once the sheet sets noting to false, the effect pops this route, returning to the lesson
    // page.
    if (!noting.value) LaunchedEffect(Unit) { nav.pop() }
}

// 金句行：高亮的引文，下面一行小字说明
@Composable
internal fun MarkRow(mark: Mark, caption: String, onClick: () -> Unit) {
    // The whole column is the tap target; the padding sits inside the clickable, so it is part of
    // the touch area.
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The quote is cut at four lines and drawn on the mark highlight background.
        Text(mark.q, color = T.ink, maxLines = 4, overflow = TextOverflow.Ellipsis,
            style = T.serif(16, FontWeight.Normal).copy(background = T.mark, lineHeight = 26.sp))
        // The caption is kept to one line behind a play glyph.
        Text("▶ $caption", color = T.muted, maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = T.sans(13))
    }
}

// 列表末尾的“查看全部”行
@Composable
internal fun MoreRow(count: Int, onClick: () -> Unit) {
    // The label embeds the total count, for example 查看全部 12 条.
    ListRow("查看全部 $count 条", onClick = onClick, trailing = { Chevron() })
}

@Composable
fun NotesScreen() {
    val lib = LocalLib.current; val store = LocalStore.current; val player = LocalPlayer.current
    Page("笔记") {
        // The content object's Content is run inside the page's scope.
        NotesScreenContent(store, lib, player).run { Content() }
    }
}

@Composable
internal fun RowIcon(icon: ImageVector) {
    // A fixed 30dp box keeps icons of different widths aligned across rows.
    Box(Modifier.width(30.dp), contentAlignment = Alignment.Center) {
        Icon(icon, null, tint = T.brown)
    }
}

@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
fun SearchScreen() {
    val lib = LocalLib.current; val nav = LocalNav.current; val account = LocalAccount.current
    // rememberSaveable keeps the query across activity recreation. The state object is also handed
    // to TopicChips, so a chip tap can set the query.
    val queryState = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf("") }
    var query by queryState
    val requester = remember { FocusRequester() }
    // Asks for focus on first composition; runCatching swallows the exception thrown if the
    // requester is not yet attached.
    LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }
    LaunchedEffect(Unit) { searchTopicClicks(account) }
    // The search returns matching books plus a flat list of hits whose second element is a lesson;
    // it is recomputed only when the query text changes.
    val (books, rawFlat) = remember(query) { lib.search(query) }
    // The lesson hits as library refs, grouped by series in library order.
    val groups = remember(query) { rawFlat.mapNotNull { lib.ref(it.second.id) }.groupBy { it.series } }
    // Topic mode needs the trimmed query to equal a topic name exactly: trailing spaces still
    // match, but a partial name does not.
    val isTopic = remember(query) { lib.topics.any { it.first == query.trim() } }
    // 主题搜索：加载这批讲道的热度，结果按热度从高到低排
    LaunchedEffect(query) { if (isTopic) account.loadLessonStats(rawFlat.map { it.second.id }) }
    // In topic mode, hits are sorted by score from highest down; the sort is stable, so equal
    // scores keep the search order.
    val flat = if (isTopic) rawFlat.sortedByDescending { account.statsScore(it.second.id) } else rawFlat

    Page("搜索") {
        Row(Modifier.padding(bottom = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(value = query, onValueChange = { query = it },
                placeholder = { Text("讲名、原文出处、章节、主题") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                singleLine = true,
                shape = RoundedCornerShape(T.rControl),
                modifier = Modifier.weight(1f).focusRequester(requester),
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = T.brown,
                    unfocusedBorderColor = T.line, cursorColor = T.brown,
                    focusedContainerColor = T.surface, unfocusedContainerColor = T.surface))
            // The clear button appears only while there is text to clear.
            if (query.isNotEmpty()) TextButton({ query = "" }) {
                Text("清除", color = Color(0xFF079455), fontWeight = FontWeight.Medium)
            }
        }

        // With no query the topic chips are offered, most clicked first; a tap counts the click and
        // searches the topic.
        if (query.isBlank()) {
            // Topics nobody has clicked count as 0; the stable sort keeps them in library order
            // after the clicked ones.
            val topics = lib.topics.sortedByDescending { account.topicClicks[it.first] ?: 0 }
            androidx.compose.foundation.layout.FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) { with(TopicChips(topics, account, queryState)) { Content() } }
            // Returns from the Page content, so a blank query shows only the chips.
            return@Page
        }
        // The empty message needs both lists to be empty; a book-only match still shows its card.
        if (flat.isEmpty() && books.isEmpty()) {
            Card { Empty("没有匹配的结果，试试别的关键词。", Modifier.padding(vertical = 12.dp)) }
            return@Page
        }
        // Books whose name matches come first.
        if (books.isNotEmpty()) Card {
            // Each matched book opens its book page by slug.
            books.forEach { b ->
                ListRow(b.name, "${b.lessonCount} 课", onClick = { nav.push(Route.Book(b.slug)) },
                    leading = { BookCover(b) }, trailing = { Chevron() })
            }
        }

        // 主题搜索：先列出热度最高的几讲
        if (isTopic) {
            // Maps lesson id to the already resolved ref, so the picks reuse the grouped refs
            // without another lookup.
            val byId = groups.values.flatMap { g ->
                g.map { r -> r.lesson.id to r }
            }.toMap()
            // Takes the three highest-scored hits; any without a ref are dropped, so fewer than
            // three can appear.
            val picks = flat.take(3).mapNotNull { byId[it.second.id] }
            if (picks.isNotEmpty()) {
                SectionTitle("这个主题的精选讲道")
                Card {
                    picks.forEachIndexed { i, r ->
                        ListRow(r.lesson.title, "${r.series.teacher} · ${r.book.name}",
                            onClick = { nav.openLesson(r.lesson.id) },
                            trailing = { Chevron() })
                        if (i != picks.lastIndex) Divider(color = T.line)
                    }
                }
                Text("精选基于听众的点赞与收藏综合排序", color = T.muted,
                    fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp, bottom = 8.dp))
            }
        }
        // One section per series, in group order. The action count is the number of hits in this
        // result, not the series' total lessons.
        groups.forEach { (series, rows) ->
            val g = rows.first()
            SectionTitle("${series.teacher} · ${series.book.name}",
                action = "浏览 ${rows.size} 讲") { nav.openSeries(g.series.id) }
            Card {
                rows.forEachIndexed { i, r ->
                    ListRow(r.lesson.title, null,
                        onClick = { nav.openLesson(r.lesson.id) },
                        trailing = { Chevron() })
                    if (i != rows.lastIndex) Divider(color = T.line)
                }
            }
        }
        Spacer(Modifier.height(20.dp))
    }
}

@Composable
fun HistoryScreen() {
    val lib = LocalLib.current; val store = LocalStore.current; val nav = LocalNav.current
    Page("收听记录") {
        // At most 100 history entries are shown. Entries whose lesson no longer resolves are
        // dropped, and each kept entry pairs its ref with the entry's second value.
        val rows = store.history.take(100).mapNotNull { h -> lib.ref(h.first)?.let { it to h.second } }
        // Shown when nothing survives the lookup, including an empty history.
        if (rows.isEmpty()) Empty("还没有收听记录", Modifier.padding(top = 80.dp))
        else Card { HistoryItemsContent(rows, nav)(this) }
    }
}

@Composable
fun FavoritesScreen() {
    val lib = LocalLib.current; val store = LocalStore.current; val player = LocalPlayer.current; val nav = LocalNav.current
    Page("收藏") { FavoritesContent(store, lib, player, nav)(this) }
}

@Composable
fun StudyScreen() {
    val lib = LocalLib.current; val store = LocalStore.current
    val nav = LocalNav.current; val player = LocalPlayer.current
    // Flattens every book's series into one list, rebuilt on each recomposition.
    val allSeries = mutableListOf<Series>().apply {
        lib.books.forEach { b -> addAll(lib.series(b)) }
    }
    // A series counts as in progress if it has a last-played lesson and fewer lessons done than it
    // holds. For example, 3 of 10 done counts; 10 of 10 does not, and neither does a series never
    // played.
    val inProgress = allSeries.count { store.lastPlayed(it) != null && store.done(it) < it.lessons.size }
    // 下拉刷新课程数据
    val ctx = LocalContext.current
    // Pull to refresh on this page runs the same library refresh as the update row.
    val pull: suspend () -> Unit = { refreshLibraryNow(ctx) }
    Page("我的", onRefresh = pull) {
        // 概览
        Row(Modifier.padding(bottom = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The row scope is passed in so each Stat can take an equal weight.
            Stat(this, store.finishedCount, "已听完课")
            Stat(this, inProgress, "在学系列")
            // The third figure adds marks and favorites into one count.
            Stat(this, store.marks.size + store.favorites.size, "收藏与金句")
        }
        SectionTitle("笔记")
        Card { NotesPreview(store, nav, lib) }
        SectionTitle("收藏")
        Card { MarksAndFavoritesPreview(store, nav, lib, player) }
        SectionTitle("收听")
        Card { StudyHistoryContent(store, nav, lib) }
        SectionTitle("设置")
        Card { SettingsRows(store) }
        AccountSection()
        SiblingAppsSection()
        AppVersionLine()
    }
}

// 可左滑触发操作的行：左滑时底下露出红底标签
@Composable
internal fun SwipeRow(label: String, onSwipe: () -> Unit, content: @Composable () -> Unit) {
    // 只在从右往左滑时触发
    val state = rememberSwipeToDismissBoxState(confirmValueChange = { v ->
        if (v == SwipeToDismissBoxValue.EndToStart) { onSwipe(); true } else false
    })
    // Start-to-end dismissal is disabled outright, so only a right-to-left swipe can reach the
    // callback above.
    SwipeToDismissBox(state = state, enableDismissFromStartToEnd = false,
        backgroundContent = {
            if (state.dismissDirection == SwipeToDismissBoxValue.EndToStart) {
                // The red label appears only while the swipe is heading right-to-left, and it is
                // aligned to the end where the row uncovers it.
                Box(Modifier.fillMaxSize().background(Danger).padding(horizontal = 16.dp),
                    contentAlignment = Alignment.CenterEnd) {
                    Text(label, color = Color.White, style = T.sans(15, FontWeight.SemiBold))
                }
            }
        }
    ) { Box(Modifier.background(T.surface)) { content() } }
}

// 手动检查课程数据更新
@Composable
internal fun UpdateRow() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var checking by remember { mutableStateOf(false) }
    // A stored value of 0 means no check has been recorded, so the subtitle refers to the data
    // bundled at install.
    val last = LibraryUpdate.lastUpdated(ctx)
    val sub = if (last == 0L) "课程数据用的是安装时那份"
    else "上次检查 ${SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(java.util.Date(last))}"
    // The checking flag stops a second tap until the refresh returns; the spinner replaces the
    // chevron meanwhile.
    ListRow("检查更新", sub, onClick = {
        if (!checking) {
            checking = true
            (ctx as? Activity)?.let { UpdateChecker.check(it, true) }
            // checking is cleared after refreshLibraryNow returns, so the spinner tracks the
            // library refresh and not the app update check.
            scope.launch { refreshLibraryNow(ctx); checking = false }
        }
    }, trailing = {
        if (checking) CircularProgressIndicator(
            modifier = Modifier.size(18.dp), color = T.brown, strokeWidth = 2.dp)
        else Chevron()
    })
}

@Composable
private fun Stat(scope: RowScope, n: Int, label: String) {
    // The weight must come from the RowScope, which is why the scope is passed in; it gives the
    // three stats equal widths.
    Column(with(scope) { Modifier.weight(1f) }.background(T.surface, RoundedCornerShape(T.rCard))
        .border(1.dp, T.line, RoundedCornerShape(T.rCard)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text("$n", style = T.sans(22, FontWeight.Bold),
            color = T.brown)
        Text(label, color = T.muted, style = T.sans(13))
    }
}

internal fun openFavorite(b: Book, lesson: Lesson, f: Favorite,
                         player: Player, nav: Nav) {
    // A favorite with a saved time t plays from t and opens the player. Without t, the lesson page
    // opens instead.
    f.t?.let { player.play(lesson, b, it); nav.openPlayer() } ?: nav.openLesson(lesson.id)
}

internal fun favCaption(b: Book, lesson: Lesson, f: Favorite): String {
    // The time suffix is added only when t is set, formatted by clock after 从.
    val at = if (f.t != null) " · 从 ${clock(f.t)} 听" else ""
    // The lesson's day is preferred and the book name used when it is null, so the caption reads
    // teacher · day-or-book plus any time suffix.
    return "${lesson.teacherName} · ${lesson.day ?: b.name}$at"
}

fun openUrl(ctx: Context, url: String) {
    // Any exception from starting the viewer is swallowed, so a URL no app can open simply does
    // nothing.
    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}
