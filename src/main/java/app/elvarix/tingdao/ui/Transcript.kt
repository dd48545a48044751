/*
 * Shows a lesson's transcript as a full-screen overlay driven by one shared state value.
 * TranscriptDialog publishes a request into transcriptRequest, and TranscriptHost, composed once
 * above the app, reads it and slides the overlay in or out. TranscriptHost loads the transcript
 * and its edits, then hands remembered state to TranscriptOverlayContent. That content draws
 * TranscriptList and TranscriptBar and can open TranscriptFixOverlay for one sentence.
 * TranscriptList and TranscriptBar both read LocalPlayer and compare against the lesson, so
 * highlighting, following and the play button only act on the lesson that is playing.
 */
package app.elvarix.tingdao.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.elvarix.tingdao.model.Book
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.Mark
import app.elvarix.tingdao.model.TranscriptSeg
import app.elvarix.tingdao.model.Transcripts
import app.elvarix.tingdao.model.clock
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 文稿里的网址：加下划线，点开 */
internal val URL_RE = Regex("""https?://\S+""")

/** The transcript that is open: TranscriptDialog sets it, TranscriptHost draws it over the app. */
internal var transcriptRequest by mutableStateOf<TranscriptRequest?>(null)

/** Shows the transcript of [lesson] while this call stays in composition. */
@Composable
fun TranscriptDialog(book: Book, lesson: Lesson, onNeedLogin: () -> Unit, onDismiss: () -> Unit) {
    // Keyed on book and lesson, so a recomposition with the same pair keeps the same request
    // object and the effect below does not restart.
    val req = remember(book, lesson) { TranscriptRequest(book, lesson, onNeedLogin, onDismiss) }
    DisposableEffect(req) {
        // Setting the global is what makes TranscriptHost show this request; what happens on
        // leaving composition is up to TranscriptDialogOnDispose.
        transcriptRequest = req
        TranscriptDialogOnDispose(req)
    }
}

/** Full-screen transcript overlay for the open request; it slides in from below. */
@Composable
fun TranscriptHost() {
    // Read during composition, so TranscriptHost recomposes whenever a dialog sets or changes the
    // request.
    val req = transcriptRequest
    // The last request stays drawn while the overlay slides out.
    var shown by remember { mutableStateOf(req) }
    // Compared by identity, so only a new request object replaces what is shown; a null request
    // leaves shown alone for the exit animation.
    if (req != null && req !== shown) shown = req
    AnimatedVisibility(req != null, enter = slideInVertically { it }, exit = slideOutVertically { it }) {
        // key(r) gives each request fresh remembered state, so a new transcript never inherits the
        // toast, list position or follow flag of the previous one.
        shown?.let { r -> key(r) {
            val lesson = r.lesson
            val account = LocalAccount.current
            // Restarts only when the transcript key changes. Edits load after the transcript, and
            // a failure there is swallowed so the transcript still shows.
            LaunchedEffect(Transcripts.keyFor(lesson)) {
                Transcripts.load(lesson)
                runCatching { Transcripts.loadEdits(lesson, account) }
            }
            val toast = remember { mutableStateOf<Pair<TranscriptSeg, Boolean>?>(null) }
            // Any new toast value restarts this effect, so each toast gets its own 4000 ms before
            // it is cleared.
            LaunchedEffect(toast.value) { if (toast.value != null) { delay(4000); toast.value = null } }
            // Not installed while the overlay slides out, so back presses then reach the screen
            // below.
            if (req != null) BackHandler { r.onDismiss() }
            TranscriptOverlayContent(
                r.book, lesson, r.onDismiss, Transcripts.segments(lesson),
                remember { TopJump() }, remember { mutableStateOf(true) }, rememberCoroutineScope(),
                rememberLazyListState(), remember { mutableStateOf(false) }, LocalStore.current,
                LocalClipboardManager.current, LocalHapticFeedback.current,
                remember { mutableStateOf(null) }, toast, remember { mutableStateOf(null) }, r.onNeedLogin,
            )
        } }
    }
}

/**
 * The transcript's paragraphs under a header; the playing one is highlighted and, while
 * following, kept in view.
 */
@Composable
internal fun TranscriptList(
    book: Book, lesson: Lesson, segs: List<TranscriptSeg>, follow: Boolean, favT: Double?,
    marks: List<Mark>, listState: LazyListState, top: TopJump,
    onReport: ((TranscriptSeg, String) -> Unit)?, onMark: (TranscriptSeg, Int, String) -> Unit,
) {
    val player = LocalPlayer.current
    // Each paragraph is its own group, so group i covers only segment i.
    val groups = remember(segs) { segs.indices.map { it..it } }
    // The last segment whose start is at or before the player's time is the active one. With
    // starts 0, 5.2 and 9.8 and time 7, that is index 1. It is -1 when another lesson is current
    // or nothing has started.
    val active = if (player.isCurrent(lesson)) groups.indexOfLast { segs[it.first].s <= player.time } else -1
    // Runs after each successful composition, so the bar's back-to-top logic sees the same active
    // index that was drawn.
    SideEffect { top.active = active }
    // Item 0 is the header, so group i is item i + 1. Held at the top, the list stays there.
    LaunchedEffect(active, follow, top.held) {
        if (follow && !top.held && active >= 0) listState.animateScrollToItem(active + 1)
    }
    // Marks are matched by start time in tenths of a second plus q, so a mark at 12.34 s becomes
    // 123.
    val marked = marks.map { Math.round(it.s * 10) to it.q }.toSet()
    // rememberUpdatedState lets the row content call the latest onMark and onReport without being
    // rebuilt when only those lambdas change.
    val rows = TranscriptItemContent(groups, active, follow, segs, lesson, onReport, rememberUpdatedState(onMark),
        rememberUpdatedState(onReport), top, player, book, marked, favT, T.mark)
    LazyColumn(Modifier.fillMaxSize(), listState, PaddingValues(horizontal = 16.dp, vertical = 12.dp)) {
        item(content = transcriptListItem(book, lesson))
        items(groups.size) { i -> rows(this, i) }
    }
}

/** Bottom bar: close, back to top (its label), and play/pause with skips for this lesson. */
@Composable
internal fun TranscriptBar(book: Book, lesson: Lesson, onDismiss: () -> Unit, label: String?, onTop: () -> Unit) {
    val player = LocalPlayer.current
    val current = player.isCurrent(lesson)
    Row(Modifier.fillMaxWidth().background(T.surface).padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onDismiss) { TranscriptCloseIcon() }
        Box(Modifier.weight(1f)) {
            // The Box keeps its weight when the label is null, so the transport stays at the right
            // edge.
            if (label != null) TextButton(onClick = onTop) { Text(label, color = T.brown, style = T.sans(15)) }
        }
        // While another lesson plays, play starts this one and the skips are dimmed.
        Transport(current && player.isPlaying, { if (current) player.toggle() else player.play(lesson, book) },
            player::skip, TransportStyle.Bar, skipEnabled = current)
    }
}

/** 修正一句：改好的文字以用户的昵称署名发出 */
@Composable
internal fun TranscriptFixOverlay(lesson: Lesson, seg: TranscriptSeg, onNeedLogin: () -> Unit, onDismiss: () -> Unit) {
    val account = LocalAccount.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Without a transcript key there is nothing to attach the fix to, so nothing is drawn.
    val key = Transcripts.keyFor(lesson) ?: return
    // Keyed on seg, so opening another sentence resets the draft text and the busy flag.
    val text = remember(seg) { mutableStateOf(seg.t) }
    val busy = remember(seg) { mutableStateOf(false) }
    // The empty tap detector takes taps on the dim backdrop, so they do not reach the transcript
    // beneath. Tapping outside does not dismiss the overlay.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)).pointerInput(Unit) { detectTapGestures { } },
        contentAlignment = Alignment.Center) {
        Column(Modifier.padding(20.dp).fillMaxWidth().background(T.cream, RoundedCornerShape(T.rCard)).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("修正这一句 · ${clock(seg.s)}", color = T.brown, style = T.sans(17, FontWeight.SemiBold))
            OutlinedTextField(text.value, { text.value = it }, Modifier.fillMaxWidth(),
                textStyle = T.serif(17, FontWeight.Normal))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End)) {
                OutlinedButton(onClick = onDismiss, content = ComposableSingletonsTranscript.outlinedCloseLabel)
                Button(
                    onClick = {
                        if (account.session == null) onNeedLogin()
                        else {
                            // Set before launching, so the button is disabled at once and a second
                            // tap cannot send the edit twice.
                            setFixOverlayBusy(busy, true)
                            scope.launch { submitFixOverlayEdit(account, lesson, key, seg, ctx, onDismiss, text, busy) }
                        }
                    },
                    enabled = !busy.value && fixOverlayText(text).isNotEmpty() && fixOverlayText(text) != seg.t,
                    colors = ButtonDefaults.buttonColors(containerColor = T.brown),
                    content = ComposableSingletonsTranscript.reportLabel,
                )
            }
        }
    }
}

/**
 * Both the empty check and the unchanged check go through this trim.
 */
internal fun fixOverlayText(text: MutableState<String>): String = text.value.trim()

internal fun setFixOverlayBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
