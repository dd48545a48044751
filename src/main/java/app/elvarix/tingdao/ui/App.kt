/*
 * Builds the app's root: TingdaoApp provides the library, store, player, account and a possibly
 * enlarged density to every screen through composition locals. At startup it runs remote fetches
 * and reloads the library through the application object when content changed. Each tab owns a
 * back stack of routes that survives recreation because stacksSaver encodes routes to strings and
 * decodeRoute turns them back. NavContent shows either the tab's root screen or its top route
 * under a per-level saved-state key. Update messages pass through UpdateNotice.INSTANCE.text: the
 * startup effect and refreshLibraryNow set it, and UpdateToast shows and then clears it.
 */
package app.elvarix.tingdao.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.LibraryBooks
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import app.elvarix.tingdao.TingdaoApplication
import app.elvarix.tingdao.model.Account
import app.elvarix.tingdao.model.Albums
import app.elvarix.tingdao.model.Endpoints
import app.elvarix.tingdao.model.EnglishSermons
import app.elvarix.tingdao.model.Guides
import app.elvarix.tingdao.model.Library
import app.elvarix.tingdao.model.LibraryUpdate
import app.elvarix.tingdao.model.Player
import app.elvarix.tingdao.model.SermonNotes
import app.elvarix.tingdao.model.ShortIds
import app.elvarix.tingdao.model.Sources
import app.elvarix.tingdao.model.Speakers
import app.elvarix.tingdao.model.Store
import app.elvarix.tingdao.model.clock

import kotlinx.coroutines.delay

/** Shared dependencies, reachable from any screen in the tree. Reading one that was never
 *  provided fails immediately. */
val LocalNav = staticCompositionLocalOf<Nav> { error("no nav") }
val LocalLib = staticCompositionLocalOf<Library> { error("no library") }
val LocalStore = staticCompositionLocalOf<Store> { error("no store") }
val LocalAccount = staticCompositionLocalOf<Account> { error("no account") }
val LocalPlayer = staticCompositionLocalOf<Player> { error("no player") }

/**
 * The order fixes the tab indices that NavContent maps to root screens (0 home, 1 books, any other
 * study), and the saver's restore always builds three stacks, so the two counts go together.
 */
val tabs = listOf(
    Tab("听道", Icons.Outlined.Home),
    Tab("书卷", Icons.AutoMirrored.Outlined.LibraryBooks),
    Tab("我的", Icons.Outlined.Person),
)

/**
 * Owns the navigation state (selected tab, per-tab stacks, sheet flag, saved screen state) and
 * passes it to TingdaoAppContent inside the provided locals.
 */
@Composable
fun TingdaoApp(library: Library, store: Store, player: Player, account: Account) {
    val tabIndex = rememberSaveable { mutableIntStateOf(0) }
    val tab by tabIndex
    // Clamps a restored index to a real tab; for example, a saved 5 with three tabs becomes 2.
    val selected = tab.coerceIn(0, tabs.lastIndex)
    // one back stack of routes per tab
    val stacks = rememberSaveable(saver = stacksSaver) { List(tabs.size) { SnapshotStateList<Route>() } }
    // Saved across recreation like the stacks and handed to the content unchanged.
    val showSheet = rememberSaveable { mutableStateOf(false) }
    // Keeps the saveable state of screens that leave composition, keyed by the strings NavContent
    // builds.
    val tabState = rememberSaveableStateHolder()
    // large type scales every font by 21/17 through the provided density
    var density = LocalDensity.current
    // Only the font scale changes: at fontScale 1.0 it becomes about 1.235, so 17 sp text renders
    // as large as 21 sp did, while dp sizes stay the same.
    if (store.bigType) density = Density(density.density, density.fontScale * 21f / 17f)
    val context = LocalContext.current
    // English sermons are only fetched when enabled; the library reloads if they changed
    LaunchedEffect(Unit) {
        if (EnglishSermons.enabled(context)) {
            // Both effects cast the application context to TingdaoApplication, so they need that
            // context to come from this app's application class.
            val changed = EnglishSermons.fetch(context)
            if (changed) (context.applicationContext as TingdaoApplication).reloadLibrary()
        }
    }
    // background refresh of remote content at startup; the library reloads after changes
    LaunchedEffect(Unit) {
        // The steps run one after another in a single coroutine, so each fetch finishes before the
        // next starts, and one run can reload the library up to three times.
        if (Endpoints.refresh(context)) (context.applicationContext as TingdaoApplication).reloadLibrary()
        // A library update does not reload now; it only posts a notice that UpdateToast shows.
        if (LibraryUpdate.fetch(context)) UpdateNotice.INSTANCE.text = "课程有更新，下次打开生效"
        if (Albums.fetch(context)) (context.applicationContext as TingdaoApplication).reloadLibrary()
        // These results are ignored, so no reload follows them.
        Sources.fetch(context); Speakers.fetch(context); ShortIds.fetch(context)
        Guides.fetch(context)
        if (SermonNotes.fetch(context)) (context.applicationContext as TingdaoApplication).reloadLibrary()
    }
    // Overriding LocalDensity makes every descendant measure text with the scaled font factor.
    CompositionLocalProvider(
        LocalLib provides library, LocalStore provides store,
        LocalPlayer provides player, LocalAccount provides account,
        LocalDensity provides density,
    ) { TingdaoAppContent(player, account, showSheet, stacks, selected, library, tabState, tabIndex) }
}

/** On-demand content check: refreshes the endpoints, the library update and the albums,
 *  reloads the library when anything changed and posts the result as a notice. */
suspend fun refreshLibraryNow(context: android.content.Context) {
    // All three fetches run in order, whatever the earlier ones return.
    val refreshed = Endpoints.refresh(context)
    val delta = LibraryUpdate.fetch(context)
    val albums = Albums.fetch(context)
    val changed = albums || delta
    // Together with the next line this reloads at most once: if the endpoints refreshed and the
    // update also changed, this line is skipped and the next one reloads; if all three return
    // false, nothing reloads.
    if (refreshed && !changed) (context.applicationContext as TingdaoApplication).reloadLibrary()
    if (changed) (context.applicationContext as TingdaoApplication).reloadLibrary()
    // The message reflects only the update and album results, so an endpoint refresh on its own
    // still reports "已是最新".
    UpdateNotice.INSTANCE.text = if (changed) "已更新到最新" else "已是最新"
}

/** Compact player bar: opens the player on tap, shows the current lesson, transport and progress. */
@Composable
fun MiniPlayer(open: () -> Unit) {
    val player = LocalPlayer.current
    // With nothing current the bar renders nothing and takes no space.
    val current = player.current ?: return
    val book = current.first
    val lesson = current.second
    // The same shape draws the background and clips, and the clip comes before clickable so the
    // ripple stays inside the rounded corners.
    val shape = RoundedCornerShape(T.rCard)
    Column(
        Modifier.padding(horizontal = 10.dp, vertical = 6.dp).fillMaxWidth()
            .background(T.brown, shape).clip(shape).clickable(onClick = open),
    ) {
        Row(
            Modifier.padding(start = 14.dp, top = 12.dp, end = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LessonThumb(book, lesson, 48.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    "${book.name} ${lesson.title}", color = T.cream,
                    overflow = TextOverflow.Ellipsis, maxLines = 1, style = T.sans(15, FontWeight.SemiBold),
                )
                Text(
                    lesson.teacher ?: "", color = T.heroSub,
                    overflow = TextOverflow.Ellipsis, maxLines = 1, style = T.sans(13),
                )
            }
            Transport(player.isPlaying, player::toggle, player::skip, TransportStyle.Mini)
        }
        Row(
            Modifier.padding(14.dp, 10.dp, 14.dp, 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f)) {
                // Guards against dividing by zero before the duration is known; for example, 30 s
                // into 120 s gives 0.25.
                val progress = if (player.duration > 0.0) player.time / player.duration else 0.0
                ProgressLine(progress, Modifier, 4.dp, T.brownTrack, T.cream)
            }
            // The time label is hidden until a positive duration is known.
            if (player.duration > 0.0) {
                Text(
                    "${clock(player.time)} / ${clock(player.duration)}", color = T.heroSub,
                    maxLines = 1, style = T.sans(12),
                )
            }
        }
    }
}

/** Shows the current update notice above the bottom bar and clears it after three seconds. */
@Composable fun BoxScope.UpdateToast() {
    val text = UpdateNotice.INSTANCE.text ?: return
    // Keyed on the text, so a different message restarts the three-second timer, while setting the
    // same text again leaves it running.
    LaunchedEffect(text) {
        delay(3000)
        UpdateNotice.INSTANCE.text = null
    }
    // Sits 130 dp above the bottom edge of the enclosing box.
    Box(
        Modifier.align(Alignment.BottomCenter).padding(bottom = 130.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text, color = T.cream, style = T.sans(14),
            modifier = Modifier.background(T.brown.copy(alpha = 0.92f), RoundedCornerShape(20.dp))
                .padding(horizontal = 16.dp, vertical = 10.dp),
        )
    }
}

/** The tab's root screen, or the top route of its back stack; each keeps its saved state. */
@Composable
fun NavContent(stack: SnapshotStateList<Route>, holder: SaveableStateHolder, tab: Int) {
    // An empty stack gives null, which selects the tab's root screen below.
    val top = stack.lastOrNull()
    // The key includes tab, depth and encoded route, so each stack level keeps separate state; for
    // example, the root of tab 0 uses "0/0/null" and a lesson pushed on it uses "0/1/lesson:42".
    holder.SaveableStateProvider("$tab/${stack.size}/${top?.encode()}") {
        when {
            top != null -> RouteScreen(top)
            tab == 0 -> HomeScreen()
            tab == 1 -> BooksScreen()
            else -> StudyScreen()
        }
    }
}

/**
 * The when over the route types has no else branch, so each route type needs a branch here; the
 * tagged ones also need one in encode and decodeRoute.
 */
@Composable private fun RouteScreen(route: Route) {
    when (route) {
        is Route.Book -> BookScreen(route.slug)
        is Route.Lesson -> LessonScreen(route.id)
        is Route.Speaker -> SpeakerScreen(route.name)
        Route.Favorites -> FavoritesScreen()
        Route.Notes -> NotesScreen()
        Route.History -> HistoryScreen()
        Route.Search -> SearchScreen()
        Route.Login -> LoginScreen()
        // Opens the same screen as tab 1's root, but as a pushed route.
        Route.AllBooks -> BooksScreen()
        Route.Albums -> AlbumsScreen()
        Route.SermonNotes -> SermonNotesScreen()
        is Route.SermonNote -> SermonNoteScreen(route.id)
        is Route.Guide -> GuideScreen(route.lessonId)
        is Route.NewNote -> NewNoteScreen(route.lessonId)
        Route.Hope -> HopeScreen()
        Route.Gaolu -> GaoluScreen()
        Route.FeedbackInbox -> FeedbackInboxScreen()
        Route.TranscriptEdits -> TranscriptEditsScreen()
        is Route.FeedbackLesson -> FeedbackLessonScreen(route.id)
    }
}

// Back stacks are saved as lists of encoded routes; strings that no longer decode are dropped.
private val stacksSaver = listSaver<List<SnapshotStateList<Route>>, ArrayList<String>>(
    save = { stacks -> stacks.map { stack -> ArrayList(stack.map { it.encode() }) } },
    restore = { rows ->
        List(3) { i ->
            SnapshotStateList<Route>().also { s ->
                rows.getOrNull(i)?.let { row -> s.addAll(row.mapNotNull { decodeRoute(it) }) }
            }
        }
    },
)

// routes with an argument get a tag prefix; the others are stored by their class's simple name
private fun Route.encode(): String = when (this) {
    is Route.Book -> "book:$slug"
    is Route.Lesson -> "lesson:$id"
    is Route.Speaker -> "speaker:$name"
    is Route.FeedbackLesson -> "feedback:$id"
    is Route.SermonNote -> "snote:$id"
    is Route.Guide -> "guide:$lessonId"
    else -> this::class.simpleName!!
}

// null when the string matches no known route
private fun decodeRoute(s: String): Route? = when {
    // The text after the tag becomes the argument unchanged, so "lesson:42" restores as
    // Lesson("42"), and an argument that itself contains a colon survives because only the prefix
    // is removed.
    s.startsWith("book:") -> Route.Book(s.removePrefix("book:"))
    s.startsWith("lesson:") -> Route.Lesson(s.removePrefix("lesson:"))
    s.startsWith("speaker:") -> Route.Speaker(s.removePrefix("speaker:"))
    s.startsWith("feedback:") -> Route.FeedbackLesson(s.removePrefix("feedback:"))
    s.startsWith("snote:") -> Route.SermonNote(s.removePrefix("snote:"))
    // Tags are checked first; any other string is compared with the simple names of the
    // argument-free routes, and no match yields null, which the saver's mapNotNull drops.
    s.startsWith("guide:") -> Route.Guide(s.removePrefix("guide:"))
    else -> listOf(Route.Favorites, Route.Notes, Route.History, Route.Search, Route.AllBooks, Route.Albums, Route.SermonNotes, Route.Login, Route.FeedbackInbox, Route.TranscriptEdits, Route.Hope, Route.Gaolu)
        .firstOrNull { it::class.simpleName == s }
}
