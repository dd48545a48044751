/*
 * Builds the Compose screens for home, the book list, a single book, albums and speakers, plus the
 * lesson rows, chips and share actions they reuse. Each screen reads the library, the progress
 * store, the player, navigation and the account from composition locals, derives display strings
 * and lists from them, and hands the results to helpers such as LessonRow, Chip and AlbumTile or
 * to the page content classes. Two pieces of state are shared across screens: the top-level
 * albumTab, and the "ui" SharedPreferences file holding bookTab, booksSpeaker and
 * booksSpeakerLang. Writes to that file go through chip handlers or setSpeaker and setSpeakerLang,
 * and the screens read it back when they are next composed.
 */
package app.elvarix.tingdao.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.elvarix.tingdao.R
import app.elvarix.tingdao.model.Book
import app.elvarix.tingdao.model.ChapterItem
import app.elvarix.tingdao.model.DailyVerses
import app.elvarix.tingdao.model.Guides
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.LessonProgress
import app.elvarix.tingdao.model.LessonRef
import app.elvarix.tingdao.model.Library
import app.elvarix.tingdao.model.Player
import app.elvarix.tingdao.model.Series
import app.elvarix.tingdao.model.SpeakerStat
import app.elvarix.tingdao.model.Speakers
import app.elvarix.tingdao.model.Store
import app.elvarix.tingdao.model.canonicalSpeaker
import app.elvarix.tingdao.model.fullTitle

// Chapter key used for the intro lessons of a book
internal const val INTRO = -1

/**
 * Top-level Compose state, so AlbumShelf can set it just before pushing Route.Albums and
 * AlbumsScreen opens on the same tab. The values used here are "all", "hot" and "new". It lives
 * only as long as the process and is never written to preferences.
 */
internal var albumTab by mutableStateOf("all")

/**
 * Fallback from a short speaker name to its display form. spName consults it only after
 * Speakers.full returns null, and the keys must match lesson speakerName values exactly.
 */
private val SPEAKER_FULL = mapOf(
    "麦克阿瑟" to "约翰·麦克阿瑟",
    "麦克阿瑟英文" to "约翰·麦克阿瑟（英文）",
    "罗比" to "罗比·西蒙斯",
    "卡尔" to "卡尔·惠廷斯托尔",
    "欧文" to "欧文·库尔维茨",
)

// Speakers that never get the pastor suffix
private val NOT_PASTOR = setOf("贾斯汀·彼得斯")

/**
 * Fallback subtitle for SpeakerScreen, read only when Speakers.info gives null. It is keyed by the
 * raw speaker name, not by the spName result.
 */
private val SPEAKER_INFO = mapOf(
    "罗比" to "Robbie Symons · Hope Bible Church 希望圣经教会 · 中文配音",
    "卡尔" to "Karl Whittingstall · Hope Bible Church 希望圣经教会 · 中文配音",
    "麦克阿瑟" to "John MacArthur · 约翰福音逐章讲解",
    "高路" to "Luke Gao · 橙城华人希望教会 主任牧师",
    "寇绍涵" to "晨星之光事工 · CGN 中文台研经系列",
)

/**
 * Category chips shown on the books screen; Library.booksIn lists the books of the selected chip
 * (专辑 lists the 系列 books).
 */
internal val SPEAKER_ZH_CATS = listOf("旧约", "新约", "主日", "专辑", "笔记")

/**
 * Lays books out two per row. For 5 books, chunked(2) gives rows of 2, 2 and 1, and the last row
 * gets a weighted Spacer. kind is passed through to each tile to choose its subtitle.
 */
@Composable
fun AlbumGrid(list: List<Book>, kind: String? = null) {
    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
        list.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                row.forEach { AlbumTile(it, Modifier.weight(1f), kind) }
                // Without this spacer a lone last tile would take the full row width instead of
                // half.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/**
 * Ranks albums with library.albumsSorted, using account.hotScore as the scoring function, and
 * keeps at most six. For "new", albums whose metadata lacks an added value are dropped before
 * take(6), so undated albums never use up a slot. An empty result draws nothing, so no title row
 * appears on its own.
 */
@Composable
private fun AlbumShelf(title: String, kind: String) {
    val library = LocalLib.current
    val nav = LocalNav.current
    val account = LocalAccount.current
    val list = library.albumsSorted(kind, account::hotScore)
        .filter { kind != "new" || library.album(it)?.added != null }
        .take(6)
    if (list.isEmpty()) return
    Row(
        Modifier.fillMaxWidth().padding(top = 22.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = T.muted, style = T.sans(15, FontWeight.SemiBold))
        Spacer(Modifier.weight(1f))
        Text("看更多", Modifier.clickable {
            // The tab is set before navigating so the full screen shows the same ordering this
            // shelf previews.
            albumTab = kind
            nav.push(Route.Albums)
        }, color = T.muted, style = T.sans(13))
    }
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        list.forEach { AlbumTile(it, Modifier.width(132.dp), kind) }
    }
}

/**
 * The subtitle is picked in order. 笔记 books show the speaker and a note count. Otherwise the tile
 * uses hotLine, then newLine, and finally the speaker with the lesson count and unit. hotLine and
 * newLine are non-null only for their own kind.
 */
@Composable
fun AlbumTile(b: Book, modifier: Modifier = Modifier, kind: String? = null) {
    val library = LocalLib.current
    val nav = LocalNav.current
    val account = LocalAccount.current
    val series = library.series(b)
    // Only the first series decides flat. A book with no series counts as not flat and uses 课.
    val flat = series.firstOrNull()?.flat == true
    val unit = if (flat) "场" else "课"
    // One speaker is named only for a single non-flat series. No series, several series or a flat
    // series all give 多位讲员.
    val speaker = if (series.size == 1 && !flat)
        spName(series[0].lessons.firstOrNull()?.speakerName ?: "")
    else "多位讲员"
    // Example: plays 12 and likes 0 give "12 次播放". When both counts are 0 the joined string is
    // empty, ifEmpty turns it into null, and the default subtitle is used.
    val hotLine = if (kind == "hot") {
        val (plays, likes) = account.hotOf(b)
        listOfNotNull(
            if (plays > 0) "$plays 次播放" else null,
            if (likes > 0) "$likes 人喜欢" else null
        ).joinToString(" · ").ifEmpty { null }
    } else null
    val newLine = if (kind == "new") {
        // The regex only accepts an added value that starts with four digits, a dash, two digits,
        // a dash and two digits. toInt drops leading zeros, so "03" becomes 3. A value that does
        // not match gives null and the tile falls back to the default subtitle.
        library.album(b)?.added?.let { added ->
            Regex("^\\d{4}-(\\d\\d)-(\\d\\d)").find(added)?.let { m ->
                "${m.groupValues[1].toInt()} 月 ${m.groupValues[2].toInt()} 日上架 · ${b.lessonCount} $unit"
            }
        }
    } else null
    val subtitle = if (b.category == "笔记") "$speaker · ${b.lessonCount} 篇笔记"
    else hotLine ?: newLine ?: "$speaker · ${b.lessonCount} $unit"
    Column(
        modifier.clickable { nav.push(Route.Book(b.slug)) },
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // maxWidth is the tile's own width, so the cover scales to half the grid in AlbumGrid and
        // to 132.dp on a shelf.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            BookCover(b, maxWidth)
        }
        Text(
            b.name, Modifier.padding(top = 6.dp), color = T.brown,
            overflow = TextOverflow.Ellipsis, maxLines = 1,
            style = T.sans(15, FontWeight.SemiBold)
        )
        Text(
            subtitle, color = T.muted, overflow = TextOverflow.Ellipsis, maxLines = 1,
            style = T.sans(12)
        )
    }
}

/**
 * Starts loadHot once per entry to the screen. Each chip writes albumTab, and the grid re-sorts
 * with that same key, so the highlighted chip and the list order always match. Unlike the shelves,
 * the grid shows the whole sorted list with no cap.
 */
@Composable
fun AlbumsScreen() {
    val library = LocalLib.current
    val account = LocalAccount.current
    LaunchedEffect(Unit) { account.loadHot() }
    Page("专辑", actions = { SearchButton() }) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Chip("全部", albumTab == "all") { albumTab = "all" }
            Chip("最近火", albumTab == "hot") { albumTab = "hot" }
            Chip("新上架", albumTab == "new") { albumTab = "new" }
        }
        AlbumGrid(library.albumsSorted(albumTab, account::hotScore), albumTab)
    }
}

/**
 * Triggers the hot-score load, then draws the two shelves. Each shelf hides itself when its list
 * is empty.
 */
@Composable
private fun AlbumsSection() {
    val account = LocalAccount.current
    LaunchedEffect(Unit) { account.loadHot() }
    AlbumShelf("最近火的专辑", "hot")
    AlbumShelf("新上架", "new")
}

/**
 * Draws nothing when the slug is unknown. Series are ordered by store.lastPlayed, with null
 * treated as 0L, so never-played series go last. Chapter data is built only for 新约 and 旧约 books,
 * and all of the derived state is handed to BookScreenPage.
 */
@Composable
fun BookScreen(slug: String) {
    val library = LocalLib.current
    val player = LocalPlayer.current
    val store = LocalStore.current
    val context = LocalContext.current
    val book = library.book(slug) ?: return
    // most recently played series first
    val series = library.series(book).sortedByDescending { store.lastPlayed(it) ?: 0L }
    val expanded = rememberSaveable { mutableStateOf(emptySet<String>()) }
    val prefs = remember { context.getSharedPreferences("ui", Context.MODE_PRIVATE) }
    val isBible = book.category == "新约" || book.category == "旧约"
    // Keyed on the slug, so chaptersOf runs again only when a different book is shown.
    val (chapters, intro) = remember(book.slug) {
        if (isBible) library.chaptersOf(book)
        else emptyList<Pair<Int, List<ChapterItem>>>() to emptyList<Lesson>()
    }
    val hasChapters = chapters.isNotEmpty()
    // Restored from the "bookTab" preference with a plain remember. Any stored value other than
    // exactly "speaker", including none, starts the screen in chapter mode.
    val byChapter = remember { mutableStateOf(prefs.getString("bookTab", "chapter") != "speaker") }
    val chapter = rememberSaveable(book.slug) {
        // The initial selection is INTRO when intro lessons exist. Otherwise it is the first
        // chapter's number, or INTRO when there are no chapters at all.
        mutableStateOf(if (intro.isEmpty()) chapters.firstOrNull()?.first ?: INTRO else INTRO)
    }
    Page("", actions = { BookShareButton(context, book) }) {
        with(BookScreenPage(library, book, hasChapters, chapters, intro, chapter, series, store, prefs, byChapter, player, expanded)) { Page() }
    }
}

/** The book page's earlier, plainer content: title, chapter chips and series lists. */
@Composable
private fun ColumnScope.BookScreenLists(
    book: Book, series: List<Series>, store: Store, prefs: SharedPreferences,
    chapters: List<Pair<Int, List<ChapterItem>>>, intro: List<Lesson>,
) {
    // Holds the keys of the series that are open. Tapping a header adds its key or removes it from
    // the set.
    var expanded by rememberSaveable { mutableStateOf(emptySet<String>()) }
    val hasChapters = chapters.isNotEmpty()
    var byChapter by remember { mutableStateOf(prefs.getString("bookTab", "chapter") != "speaker") }
    var chapter by rememberSaveable(book.slug) {
        mutableStateOf(if (intro.isEmpty()) chapters.firstOrNull()?.first ?: INTRO else INTRO)
    }
    Text(book.name, color = T.brown, style = T.serif(28))
    // The mode chips appear only when chapters exist. Each chip also writes "bookTab", so the
    // choice is restored the next time a book is opened.
    if (hasChapters) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Chip("章节", byChapter) {
                byChapter = true
                prefs.edit().putString("bookTab", "chapter").apply()
            }
            Chip("讲员", !byChapter) {
                byChapter = false
                prefs.edit().putString("bookTab", "speaker").apply()
            }
        }
    }
    if (hasChapters && byChapter) {
        ChapterGrid(chapters, intro, chapter) { chapter = it }
        // INTRO selects the intro lessons. A chapter number with no matching entry gives an empty
        // list and an empty card.
        val lessons = if (chapter == INTRO) intro
        else chapters.firstOrNull { it.first == chapter }?.second.orEmpty().map { it.lesson }
        Card {
            lessons.forEachIndexed { i, lesson -> LessonRow(lesson, i + 1) }
        }
    } else {
        series.forEach { s ->
            val key = s.lessons.firstOrNull()?.id ?: ""
            Card {
                Text(
                    "${spName(s.lessons.firstOrNull()?.speakerName ?: "")} · ${store.done(s)}/${s.lessons.size}",
                    Modifier.fillMaxWidth()
                        .clickable { expanded = if (key in expanded) expanded - key else expanded + key }
                        .padding(vertical = 8.dp),
                    color = T.ink, style = T.sans(15, FontWeight.SemiBold)
                )
                // A book with a single series always shows its lessons, whatever the expanded set
                // holds.
                if (key in expanded || series.size == 1) {
                    s.lessons.forEachIndexed { i, lesson -> LessonRow(lesson, i + 1) }
                }
            }
        }
    }
}

/**
 * The category defaults to 新约 and survives recreation. The language is "en" only if the stored
 * value is exactly "en"; anything else becomes "zh". Pulling to refresh calls refreshLibraryNow.
 */
@Composable
fun BooksScreen() {
    val library = LocalLib.current
    val nav = LocalNav.current
    val store = LocalStore.current
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("ui", Context.MODE_PRIVATE) }
    val category = rememberSaveable { mutableStateOf("新约") }
    val langState = remember {
        mutableStateOf(if (prefs.getString("booksSpeakerLang", "zh") == "en") "en" else "zh")
    }
    // only restore a saved speaker that still exists in the library
    val speakerState = remember {
        // The saved name is passed through canonicalSpeaker before the existence check, so an
        // older spelling still matches. A name that is not found restores as null, meaning no
        // speaker filter.
        mutableStateOf(
            prefs.getString("booksSpeaker", null)
                ?.let { canonicalSpeaker(it) }
                ?.takeIf { s -> library.speakers.any { it.first == s } }
        )
    }

    Page(
        "书卷",
        actions = { SearchButton() },
        onRefresh = { refreshLibraryNow(context) }
    ) {
        BooksScreenPage(library, prefs, speakerState, nav, langState, category, store)
    }
}

/** The books tab's earlier, plainer content: category, language and speaker chips over an album grid. */
@Composable
private fun ColumnScope.BooksScreenChips(
    library: Library, prefs: SharedPreferences,
    langState: MutableState<String>, speakerState: MutableState<String?>,
) {
    // This chip set keeps its own category state, separate from BooksScreen's.
    var category by rememberSaveable { mutableStateOf("新约") }
    val lang by langState
    val speaker by speakerState
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        SPEAKER_ZH_CATS.forEach { c -> Chip(c, category == c) { category = c } }
    }
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Chip("中文", lang == "zh") { setSpeakerLang(prefs, langState, "zh") }
        Chip("English", lang == "en") { setSpeakerLang(prefs, langState, "en") }
        // Tapping the selected speaker passes null, which clears the filter. Tapping any other
        // speaker selects that one.
        library.speakers.forEach { (n, _) ->
            Chip(spName(n), speaker == n) { setSpeaker(prefs, speakerState, if (speaker == n) null else n) }
        }
    }
    val current = speaker
    // English mode ignores the category and asks booksIn for "英文". The speaker filter applies in
    // both languages.
    val books = library.booksIn(if (lang == "en") "英文" else category, current)
    AlbumGrid(books)
}

/**
 * Updates the state first so the UI reacts at once. apply() writes asynchronously. Per
 * SharedPreferences.Editor, putting a null string removes the key, which is how a cleared filter
 * is persisted.
 */
internal fun setSpeaker(prefs: SharedPreferences, speaker: MutableState<String?>, s: String?) {
    speaker.value = s
    prefs.edit().putString("booksSpeaker", s).apply()
}

/**
 * Same pattern as setSpeaker, but a language code is always given, so the key is never removed.
 */
internal fun setSpeakerLang(prefs: SharedPreferences, lang: MutableState<String>, s: String) {
    lang.value = s
    prefs.edit().putString("booksSpeakerLang", s).apply()
}

/**
 * entries pairs each chapter number with its lesson count, and puts INTRO first when intro lessons
 * exist. Example: 2 intro lessons plus chapters 1 and 2 with 3 and 4 lessons give [(-1,2), (1,3),
 * (2,4)]. FlowRow wraps the cells onto as many lines as needed.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ChapterGrid(
    chapters: List<Pair<Int, List<ChapterItem>>>,
    intro: List<Lesson>,
    current: Int,
    onSelect: (Int) -> Unit,
) {
    val entries = buildList {
        if (intro.isNotEmpty()) add(INTRO to intro.size)
        chapters.forEach { (n, lessons) -> add(n to lessons.size) }
    }
    FlowRow(
        Modifier.fillMaxWidth().padding(bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        with(ChapterGridContent(entries, current, onSelect)) { Content() }
    }
}

/** ChapterGrid's earlier cells: plain chips, 导言 for the intro. */
@Composable
private fun ChapterChips(entries: List<Pair<Int, Int>>, current: Int, onSelect: (Int) -> Unit) {
    // INTRO is labelled 导言 and every other cell shows its chapter number. The lesson counts are
    // not shown in these cells.
    entries.forEach { (n, _) ->
        Chip(if (n == INTRO) "导言" else "$n", n == current) { onSelect(n) }
    }
}

/**
 * Selection changes the pill's background, text colour and weight. clickable comes before padding,
 * so the whole padded pill responds to taps.
 */
@Composable
internal fun Chip(text: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text,
        Modifier
            .background(if (selected) T.coverBrown else T.soft, CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = if (selected) T.coverCream else T.ink,
        style = T.sans(14, if (selected) FontWeight.SemiBold else FontWeight.Normal)
    )
}

/**
 * Live player time and duration are used only when this lesson is current and the player knows a
 * positive duration; otherwise the stored progress is used. Example: time 90 of 600 seconds gives
 * pct 15 and minutesLeft max(1, 510/60 = 8) = 8. A finished lesson or an unknown duration gives
 * null minutesLeft.
 */
@Composable
private fun ContinueCard(book: Book, lesson: Lesson, progress: LessonProgress) {
    val player = LocalPlayer.current
    val playing = player.isCurrent(lesson) && player.isPlaying
    val time = if (player.isCurrent(lesson) && player.duration > 0.0) player.time else progress.position
    val duration = if (player.isCurrent(lesson) && player.duration > 0.0) player.duration else progress.duration
    val pct = if (duration > 0.0) ((time / duration).coerceIn(0.0, 1.0) * 100).toInt() else 0
    val minutesLeft = if (duration > 0.0 && !progress.finished)
        maxOf(1, ((duration - time) / 60).toInt()) else null
    val bar = if (isSystemInDarkTheme()) T.hlBar else Color(0xFFFFD45E)
    Hero { ContinueCardContent(lesson, book, playing, player, duration, time, bar, progress, minutesLeft, pct)(this) }
}

@Composable
private fun DailyVerseCard() {
    val context = LocalContext.current
    // today is called once and cached by remember. A null verse ends the function before anything
    // is drawn.
    val verse = remember { DailyVerses.today(context) } ?: return
    Column(
        Modifier.fillMaxWidth().padding(bottom = 10.dp)
            .background(T.surface, RoundedCornerShape(T.rCard))
            .border(1.dp, T.line, RoundedCornerShape(T.rCard))
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text("每日一句", color = T.muted, style = T.sans(12, FontWeight.SemiBold))
        Text(verse.text, color = T.ink, lineHeight = 28.sp, style = T.serif(17, FontWeight.Normal))
        Text(
            verse.ref, Modifier.fillMaxWidth().padding(top = 2.dp), color = T.muted,
            textAlign = TextAlign.End, style = T.sans(13)
        )
    }
}

/**
 * Used when there is no playable history. The 诗篇 hero appears only when the library has that book.
 * The same sections as the returning-user home follow, then a book list and a button to all books.
 */
@Composable
private fun ColumnScope.FirstOpen() {
    val library = LocalLib.current
    val player = LocalPlayer.current
    val nav = LocalNav.current
    val book = library.bookNamed("诗篇")
    if (book != null) {
        Hero { FirstOpenBookContent(book, player)(this) }
    }
    ActivitySection()
    AlbumsSection()
    SermonNotesSection()
    HopeSection()
    SpeakersSection()
    Popular()
    SectionTitle("从一卷书开始")
    Card {
        FirstOpenBookListContent(library, nav)(this)
    }
    PrimaryButton("浏览全部书卷", Modifier.padding(top = 16.dp), false, true) {
        nav.push(Route.AllBooks)
    }
}

/** FirstOpen's earlier book list: the 新约 books by name. */
@Composable
private fun FirstOpenBookNames(library: Library, nav: Nav) {
    // Lists only 新约 books, in library order, each opening its book page.
    library.books.filter { it.category == "新约" }.forEach { b ->
        Text(
            b.name,
            Modifier.fillMaxWidth().clickable { nav.push(Route.Book(b.slug)) }.padding(vertical = 8.dp),
            color = T.ink, style = T.sans(15)
        )
    }
}

/**
 * The top padding sits outside the brown background and the 18.dp padding inside it, so the panel
 * is inset from what comes above it.
 */
@Composable
private fun Hero(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.padding(top = 6.dp).fillMaxWidth()
            .background(T.brown, RoundedCornerShape(20.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        content = content
    )
}

/**
 * The branch depends on the most recent history entry, whose first value is a lesson id and second
 * its LessonProgress. If there is no entry, or library.ref cannot resolve the id, FirstOpen is
 * shown instead of the continue card and sections.
 */
@Composable
fun HomeScreen() {
    val library = LocalLib.current
    val store = LocalStore.current
    val player = LocalPlayer.current
    val nav = LocalNav.current
    Page {
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(R.drawable.home_wordmark), "听到", Modifier.height(34.dp))
            Spacer(Modifier.weight(1f))
            SearchButton()
        }
        Text(
            "信道是从听道而来，听道是从神的话语而来 · 罗 10:17",
            Modifier.padding(bottom = 14.dp), color = T.muted,
            overflow = TextOverflow.Visible, softWrap = false, maxLines = 1,
            style = T.sans(12)
        )
        val account = LocalAccount.current
        LaunchedEffect(Unit) { account.loadHot() }
        CountVisitEffect(account)
        AdminStrip()
        DailyVerseCard()
        val last = store.history.firstOrNull()
        val ref = if (last != null) library.ref(last.first) else null
        if (last != null && ref != null) {
            // series started but not finished, most recent first
            val learning = library.books.flatMap { library.series(it) }
                .filter { store.lastPlayed(it) != null && store.done(it) < it.lessons.size }
                .sortedByDescending { store.lastPlayed(it) }
            ContinueCard(ref.book, ref.lesson, last.second)
            ActivitySection()
            if (learning.isNotEmpty()) {
                SectionTitle("我在学的系列")
                Card { InProgressList(learning, store, nav) }
            }
            AlbumsSection()
            SermonNotesSection()
            HopeSection()
            SpeakersSection()
            Popular()
            // Omitted when the library has no latest Sunday lesson. The book tag is hidden while
            // that lesson is the current one.
            library.latestSunday?.let { (book, lesson) ->
                SectionTitle("本周主日")
                Card {
                    LessonRow(lesson, tag = if (player.isCurrent(lesson)) null else book.name)
                }
            }
        } else {
            FirstOpen()
        }
    }
}

/**
 * A row is active when it is the player's current lesson, or when it is partly heard and not
 * finished. Active rows with progress show "听到 N%" in place of the PDF and video labels, so
 * fraction 0.427 gives "听到 42%". The speaker name is added to the meta only in flat series.
 */
@Composable
fun LessonRow(lesson: Lesson, index: Int = 0, tag: String? = null) {
    val store = LocalStore.current
    val player = LocalPlayer.current
    val nav = LocalNav.current
    val finished = store.isFinished(lesson.id)
    val fraction = store.fraction(lesson.id)
    val active = player.isCurrent(lesson) || (!finished && fraction > 0.0)
    val flat = LocalLib.current.ref(lesson.id)?.series?.flat == true
    val meta = listOfNotNull(if (flat) spName(lesson.speakerName) else null, lesson.day).toMutableList()
    if (active && fraction > 0.0) {
        meta.add("听到 ${(100 * fraction).toInt()}%")
    } else {
        if (lesson.hasPDF) meta.add(lesson.pdfLabel)
        if (lesson.hasVideo) meta.add("视频")
    }
    ListRow(
        lesson.title,
        meta.ifEmpty { null }?.joinToString(" · "),
        active,
        tag,
        onClick = { nav.openLesson(lesson.id) },
        leading = {
            when {
                // The leading slot picks the first match: ▶ while this lesson plays, the speaker
                // mark in flat series, then ✓ when finished. Otherwise it shows the index, or
                // nothing when the index is 0.
                player.isCurrent(lesson) && player.isPlaying ->
                    Text("▶", color = T.brown, style = T.sans(14, FontWeight.SemiBold))
                flat -> SpeakerMark(lesson.speakerName, 36.dp)
                else -> Text(
                    if (finished) "✓" else if (index > 0) "$index" else "",
                    color = if (active) T.brown else T.muted, style = T.sans(14)
                )
            }
        },
        trailing = {
            if (active) {
                // The ring is shown for every active row, including the current lesson at fraction
                // 0, where it draws empty.
                CircularProgressIndicator(
                    progress = { fraction.toFloat() },
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp
                )
            }
        }
    )
}

@Composable
fun LessonShareButton(lesson: Lesson, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val player = LocalPlayer.current
    val library = LocalLib.current
    val clipboard = LocalClipboardManager.current
    val openState = remember { mutableStateOf(false) }
    // openState is passed to the menu content as well, so a chosen item can close the menu.
    var open by openState

    Box {
        IconButton(onClick = { open = true }, modifier = modifier) {
            Icon(Icons.Outlined.Share, contentDescription = "分享")
        }
        // The text is built at click time, so it reflects the player's address at that moment.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            LessonShareMenuContent(clipboard, library, lesson, player, context, openState)(this)
        }
    }
}

/**
 * Uses fullTitle when the lesson resolves in the library and its bare title otherwise. The audio
 * line is left out when the player has no address for the lesson. The result has up to three lines
 * joined with "\n".
 */
fun lessonShareText(library: Library, lesson: Lesson, player: Player): String {
    val title = library.ref(lesson.id)?.let { fullTitle(it.book, lesson) } ?: lesson.title
    // Uri.encode leaves the listed reserved characters and existing % escapes as they are, so only
    // other characters such as spaces or non-ASCII text are percent-encoded.
    val audio = player.audioAddress(lesson)?.let { Uri.encode(it, ":/?#[]@!\$&'()*+,;=%") }
    return listOfNotNull(
        "《$title》 — ${lesson.speakerName}",
        audio?.let { "点开直接听：$it" },
        "完整课程（文字稿 / 笔记）：" + lesson.shareUrl
    ).joinToString("\n")
}

/**
 * Top-liked ids that the library cannot resolve are dropped before take(5), so up to five rows
 * appear even when some ids are unknown. The effects run before the empty check.
 * LaunchedEffect(refs) reloads the like counts whenever the list changes.
 */
@Composable
private fun Popular() {
    val library = LocalLib.current
    val player = LocalPlayer.current
    val nav = LocalNav.current
    val account = LocalAccount.current
    LaunchedEffect(Unit) { account.loadTopLikes() }
    val refs = account.topLikes.mapNotNull { library.ref(it.first) }.take(5)
    // the rows' like counts
    LaunchedEffect(refs) { account.loadLessonStats(refs.map { it.lesson.id }) }
    if (refs.isEmpty()) return
    SectionTitle("大家都在听")
    Card {
        PopularLessonList(refs, account, nav, player)(this)
    }
}

/** Popular's earlier rows: ranked lesson rows tagged with their book. */
@Composable
private fun PopularRows(refs: List<LessonRef>, player: Player) {
    // Rows are ranked from 1, and the book tag is hidden on the lesson currently loaded in the
    // player.
    refs.forEachIndexed { i, r ->
        LessonRow(r.lesson, i + 1, if (player.isCurrent(r.lesson)) null else r.book.name)
    }
}

@Composable
fun SpeakerScreen(name: String) {
    val library = LocalLib.current
    val player = LocalPlayer.current
    val nav = LocalNav.current
    val store = LocalStore.current
    // An unknown speaker name draws nothing.
    val speakerStat = library.speakerStats.find { it.name == name } ?: return
    val expanded = rememberSaveable(name) { mutableStateOf(emptySet<String>()) }
    // the pastor suffix is only added for speakers who are pastors
    val full = if (!name.endsWith("牧师") && !Speakers.noPastor(name) && spName(name) !in NOT_PASTOR)
        spName(name) + "牧师"
    else spName(name)
    Page(full) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SpeakerMark(name, 140.dp)
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(full, color = T.brown, style = T.serif(28))
                val info = Speakers.info(name) ?: SPEAKER_INFO[name]
                if (info != null) {
                    Text(info, color = T.muted, style = T.sans(15))
                }
                Text(
                    listOfNotNull(
                        "${speakerStat.books.size} 卷",
                        "${speakerStat.lessons.size} 课",
                        speakerStat.latest?.let { "最新 $it" }
                    ).joinToString(" · "),
                    color = T.muted, style = T.sans(13)
                )
            }
        }

        // Takes the three newest dated lessons, comparing days as strings. The section appears
        // only when the speaker has more than three lessons.
        val recent = speakerStat.lessons.filter { it.day != null }.sortedByDescending { it.day }.take(3)
        if (recent.isNotEmpty() && speakerStat.lessons.size > 3) {
            SectionTitle("最新上线")
            Card {
                SpeakerRecentList(recent, library, nav, player)(this)
            }
        }

        // sortedByDescending treats a null day as smallest, so undated guided lessons come last.
        val guided = speakerStat.lessons.filter { Guides.of(it) != null }.sortedByDescending { it.day }
        if (guided.isNotEmpty()) {
            SectionTitle("讲道后小组讨论")
            Card {
                SpeakerScreenGuideRows(guided, library, nav)(this)
            }
        }

        // with few series, every series is shown open
        val compact = speakerStat.series.size <= 3
        // groupBy keeps categories in first-seen order. The 系列 category is titled 专辑, and each
        // header sums the lessons across that category's series.
        speakerStat.series.groupBy { it.book.category }.forEach { (category, list) ->
            val title = if (category == "系列") "专辑" else category
            SectionTitle("$title · ${list.sumOf { it.lessons.size }} 课")
            Card {
                SpeakerSeriesColumn(list, name, compact, expanded, store)(this)
            }
        }
    }
}

/** SpeakerScreen's earlier 最新上线 rows: lesson rows tagged with their book. */
@Composable
private fun SpeakerRecentRows(recent: List<Lesson>, library: Library, player: Player) {
    // The tag is null both for the current lesson and when the lesson does not resolve to a book.
    recent.forEach { lesson ->
        LessonRow(lesson, tag = if (player.isCurrent(lesson)) null else library.ref(lesson.id)?.book?.name)
    }
}

/** SpeakerScreen's earlier 讲道后小组讨论 rows: the lesson titles. */
@Composable
private fun SpeakerGuideTitles(guided: List<Lesson>, nav: Nav) {
    // Each title opens the discussion guide route for its lesson, not the lesson itself.
    guided.forEach { lesson ->
        Text(
            lesson.title,
            Modifier.fillMaxWidth().clickable { nav.push(Route.Guide(lesson.id)) }.padding(vertical = 8.dp),
            color = T.ink, style = T.sans(15)
        )
    }
}

/** SpeakerScreen's earlier series rows: name and progress, each opening its lessons. */
@Composable
private fun SpeakerSeriesRows(name: String, list: List<Series>, compact: Boolean, store: Store) {
    // Keyed by the speaker name, so each speaker's open series are remembered separately.
    var expanded by rememberSaveable(name) { mutableStateOf(emptySet<String>()) }
    list.forEach { s ->
        val key = s.lessons.firstOrNull()?.id ?: s.book.slug
        Text(
            "${s.book.name} · ${store.done(s)}/${s.lessons.size}",
            Modifier.fillMaxWidth()
                .clickable { expanded = if (key in expanded) expanded - key else expanded + key }
                .padding(vertical = 8.dp),
            color = T.ink, style = T.sans(15, FontWeight.SemiBold)
        )
        // When compact is true every series is open, whatever the expanded set holds.
        if (compact || key in expanded) {
            s.lessons.forEachIndexed { i, lesson -> LessonRow(lesson, i + 1) }
        }
    }
}

@Composable
private fun SpeakersSection() {
    val library = LocalLib.current
    val nav = LocalNav.current
    val stats = library.speakerStats
    // The section is hidden when the library has fewer than two speakers.
    if (stats.size < 2) return
    SectionTitle("讲员")
    Card {
        with(SpeakersSectionContent(stats, nav)) { Content() }
    }
}

/** SpeakersSection's earlier row: each speaker's mark and name, scrolled sideways. */
@Composable
private fun SpeakerMarksRow(stats: List<SpeakerStat>, nav: Nav) {
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Each column opens that speaker's page. The label uses spName, while the route carries
        // the raw name.
        stats.forEach { st ->
            Column(
                Modifier.clickable { nav.push(Route.Speaker(st.name)) },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                SpeakerMark(st.name, 56.dp)
                Text(spName(st.name), color = T.ink, maxLines = 1, style = T.sans(12))
            }
        }
    }
}

/**
 * Opens the system share chooser with no title, for plain text only.
 */
fun shareText(ctx: Context, text: String) {
    ctx.startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
            null
        )
    )
}

/**
 * Tries Speakers.full, then SPEAKER_FULL. A name neither knows comes back unchanged.
 */
fun spName(n: String): String = Speakers.full(n) ?: SPEAKER_FULL[n] ?: n
