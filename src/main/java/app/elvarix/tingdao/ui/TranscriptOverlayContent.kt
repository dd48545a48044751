/*
 * Shows a lesson's transcript full-screen, with a header row, a body that holds a loading message,
 * an empty message or the line list, and a bottom bar that jumps to the top. The caller owns all
 * shared state through the MutableState parameters and the TopJump, so every toggle here survives
 * recomposition and is visible to the caller. A line tapped in report mode fills reporting, which
 * opens the report sheet. The sheet's first action, or the toast's button, moves that segment into
 * fixing, which opens the fix overlay until its dismiss callback clears it.
 */
package app.elvarix.tingdao.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.elvarix.tingdao.model.Book
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.Store
import app.elvarix.tingdao.model.TranscriptSeg
import app.elvarix.tingdao.model.Transcripts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Full-screen transcript content shown inside the overlay's animated visibility. */
@Composable
internal fun AnimatedVisibilityScope.TranscriptOverlayContent(
    book: Book, lesson: Lesson, onDismiss: () -> Unit, segs: List<TranscriptSeg>?,
    top: TopJump, follow: MutableState<Boolean>, scope: kotlinx.coroutines.CoroutineScope,
    listState: androidx.compose.foundation.lazy.LazyListState,
    // 点一句报错
    reportMode: MutableState<Boolean>, store: Store,
    clipboard: ClipboardManager, haptic: HapticFeedback,
    reporting: MutableState<Pair<TranscriptSeg, String>?>,
    toast: MutableState<Pair<TranscriptSeg, Boolean>?>,
    fixing: MutableState<TranscriptSeg?>,
    onNeedLogin: () -> Unit,
) {
    // The outer Box, not the Column, hosts the fix overlay and the report sheet, which are
    // declared after the Column and so are drawn above it.
    Box(
        Modifier
            .fillMaxSize()
            .background(T.cream)
            // swallow taps so they don't reach what lies underneath
            .pointerInput(Unit) { detectTapGestures { } }
            .systemBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The Column stacks three parts: the header, the weighted body and the bottom bar.
        Column(Modifier.fillMaxSize().background(T.cream), verticalArrangement = Arrangement.Top,
               horizontalAlignment = Alignment.Start) {
            androidx.compose.foundation.layout.Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onDismiss) { Text("✕", color = T.brown, fontSize = 16.sp) }
                Text("文字版", Modifier.weight(1f), color = T.brown,
                    style = T.sans(17, FontWeight.SemiBold))
                // While reportMode is on, TranscriptList gets a per-line report callback; when it
                // is off, it gets null.
                TextButton(onClick = { reportMode.value = !reportMode.value }) {
                    Text("点有问题", fontSize = 13.sp, color = if (reportMode.value) T.gold else T.muted)
                }
                // Flipping follow in either direction also clears top.held, so a hold made by the
                // top bar never carries over into the new mode.
                TextButton(onClick = { follow.value = !follow.value; top.held = false }) {
                    Text(if (follow.value) "跟随" else "暂停", fontSize = 13.sp,
                        color = if (follow.value) T.gold else T.muted)
                }
            }
            // weight(1f) gives the body all height left between the header and the bar; the Box
            // lets the hint and the toast float over the list.
            Box(modifier = Modifier.weight(1f)) {
                when {
                    // The loading check comes first, so the loading text also shows while
                    // Transcripts.isLoading(lesson) is true even if segs already holds lines.
                    segs == null || Transcripts.isLoading(lesson) ->
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text("正在取文字版…", color = T.muted, style = T.sans(15))
                        }
                    segs.isEmpty() ->
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text("这一课还没有文字版。", color = T.muted, style = T.sans(15))
                        }
                    else -> {
                        // favSeconds is null when the lesson has no favorite.
                        val favSeconds = store.favorite(lesson.id)?.t
                        val marks = store.marksFor(lesson.id)
                        TranscriptList(book, lesson, segs, follow.value, favSeconds, marks, listState,
                            top, if (reportMode.value) { s, q -> reporting.value = s to q } else null,
                            { s, startIndex, q ->
                                val added = store.toggleMark(lesson.id, s.s, startIndex, q)
                                if (added) clipboard.setText(AnnotatedString(q))
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                toast.value = s to added
                            },
                        )
                    }
                }

                // The hint pill sits at the top centre for as long as report mode is on.
                if (reportMode.value) {
                    Text("点有问题的那一句",
                        Modifier.align(Alignment.TopCenter).padding(top = 8.dp)
                            .background(T.brown.copy(alpha = 0.94f), RoundedCornerShape(50))
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        color = Color.White, style = T.sans(15, FontWeight.Medium))
                }

                // The toast remembers which segment it is about. Its button clears the toast and
                // hands that segment to the fix overlay.
                toast.value?.let { (seg, added) ->
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp)
                            .background(T.brown.copy(alpha = 0.94f), RoundedCornerShape(50))
                            .padding(start = 18.dp, end = 6.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        val txt = if (added) "♥ 已收藏并复制这一句" else "已取消收藏这一句"
                        Text(txt, color = Color.White, style = T.sans(15, FontWeight.Medium))
                        TextButton(onClick = { toast.value = null; fixing.value = seg }) { Text("修正", color = Color.White) }
                    }
                }
            }

            // label is null when there are no lines, and it switches wording with top.held.
            val label = if (segs != null && segs.isNotEmpty()) (if (top.held) "当前" else "顶部") else null
            // First tap jumps to the top (holding there while following); tapping again releases the hold.
            TranscriptBar(book, lesson, onDismiss, label, {
                if (top.held) {
                    top.held = false
                } else {
                    // The bar only holds when follow is on and there is an active line. For
                    // example, follow true with top.active 5 sets held to true. Follow false, or
                    // top.active -1, leaves held false and just scrolls.
                    top.held = follow.value && top.active >= 0
                    // The scroll runs in the caller's coroutine scope, so the click handler
                    // returns at once.
                    scope.launch(block = TranscriptScrollToTop(listState))
                }
            })
        }

        // Dismissing the fix overlay clears fixing, and that alone removes it.
        fixing.value?.let { seg ->
            TranscriptFixOverlay(lesson, seg, onNeedLogin, { fixing.value = null })
        }

        // The report sheet is declared after the fix overlay, so it draws on top if both are set.
        // Its first callback closes it and opens the fix overlay for the same segment; its second
        // callback only closes it.
        reporting.value?.let { (s, q) ->
            SpotReportSheet(lesson.id, s.s, s.s, q, Transcripts.keyFor(lesson),
                { reporting.value = null; fixing.value = s },
                { reporting.value = null })
        }
    }
}
