/*
 * Renders one group of transcript segments as a single lazy-list item. The group gets a rounded
 * background and a bar drawn behind it when it is the active group. Each segment then gets its own
 * Column holding an optional header row, the annotated text, and an optional revision line. Each
 * segment keeps remembered arrays that are filled from layout callbacks and handed to
 * transcriptTapGestures for tap handling. Sentences in the marked set are drawn with the markBg
 * background, and URLs in the text are underlined.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.elvarix.tingdao.model.Book
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.Player
import app.elvarix.tingdao.model.TranscriptSeg
import app.elvarix.tingdao.model.clock
import app.elvarix.tingdao.model.splitSentences

/**
 * Holds everything one item needs; invoke is then called with the lazy item scope and the index of
 * the group to draw.
 */
internal class TranscriptItemContent(
    private val groups: List<IntRange>,
    private val activeGroup: Int,
    private val follow: Boolean,
    private val segs: List<TranscriptSeg>,
    private val lesson: Lesson,
    private val onReport: ((TranscriptSeg, String) -> Unit)?,
    private val markDelegate: State<(TranscriptSeg, Int, String) -> Unit>,
    private val reportDelegate: State<((TranscriptSeg, String) -> Unit)?>,
    private val top: TopJump,
    private val player: Player,
    private val book: Book,
    private val marked: Set<Pair<Long, String>>,
    private val favT: Double?,
    private val markBg: Color
) {
@Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
            // A group is an inclusive range of indices into segs; for example, 3..5 draws segs[3],
            // segs[4] and segs[5].
            val group = groups[i]
            val a = group.first
            val b = group.last
            // Only the group whose index equals activeGroup gets the highlight background, bar and
            // active text styling.
            val active = i == activeGroup
            val hlBg = T.hlBg
            val hlBar = T.hlBar
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = if (follow) 2.dp else 6.dp)
                    .background(if (active) hlBg else Color.Transparent, RoundedCornerShape(10.dp))
                    .drawBehind(TranscriptListHighlight(active, hlBar)),
            ) {
                // An empty range, where first is greater than last, draws no segments and leaves
                // the outer Column empty.
                for (k in a..b) {
                    val seg = segs[k]
                    val uriHandler = LocalUriHandler.current
                    // Keyed on the text, so sentences are split again only when the segment text
                    // changes.
                    val sentences = remember(seg.t) { splitSentences(seg.t) }
                    // Math.round on a Double yields a Long, which matches the marked keys; for
                    // example, s = 12.34 becomes 123.4 and rounds to 123.
                    val tenths = Math.round(seg.s * 10)
                        // Holds one flag per sentence, in the same order as sentences, and the
                        // annotation loop below depends on that alignment. Each sentence is
                        // trimmed before lookup, so surrounding spaces do not affect matching.
                        val isMarked = sentences.map { r ->
                            marked.contains(Pair(tenths, seg.t.substring(r.first, r.last + 1).trim()))
                        }
                    // Index 0 holds the enclosing Column's coordinates and index 1 the Text's;
                    // segLayout[0] holds the last text layout. Writing into remembered arrays from
                    // callbacks keeps them current for transcriptTapGestures without causing
                    // recomposition.
                    val segCoords = remember { arrayOfNulls<LayoutCoordinates>(2) }
                    val segLayout = remember { arrayOfNulls<TextLayoutResult>(1) }
                    // The gesture handler restarts only when seg, follow, the lesson id, or the
                    // presence of onReport changes. The mark and report callbacks are passed as
                    // State holders, so the handler can see newer lambdas without a restart.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .onGloballyPositioned(ContainerCoordsCapture(segCoords))
                            .pointerInput(seg, follow, lesson.id, onReport != null) {
                                transcriptTapGestures(segCoords, segLayout, sentences, seg, markDelegate, follow, top, player, lesson, book, uriHandler, reportDelegate)
                            }
                            .padding(horizontal = 10.dp, vertical = if (a == b) 6.dp else 4.dp),
                    ) {
                        // The header row appears when this segment is the favourite, matched by
                        // exact Double equality, or when it is the first segment of a group in
                        // follow mode.
                        if ((favT != null && favT == seg.s) || (follow && k == a)) {
                            Row(Modifier.padding(top = 0.dp, bottom = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                                if (follow && k == a) {
                                    Text(clock(seg.s), color = if (active) hlBar else T.muted,
                                        style = T.sans(13, if (active) FontWeight.SemiBold else FontWeight.Normal))
                                }
                                // This is false when favT is null, so the heart only shows when a
                                // favourite time is set.
                                if (favT == seg.s) {
                                    Text(" ♥", color = T.brown, style = T.sans(13))
                                }
                            }
                        }
                        // CJK Unified Ideographs
                        val isCjk = seg.t.any { it.code in 0x4E00..0x9FFF }
                        val base = if (active && follow) FontWeight.SemiBold else FontWeight.Normal
                        // Rebuilt when the text, the marked flags or the mark colour change. The
                        // flags are a List, so a new list with equal contents does not force a
                        // rebuild.
                        val ann = remember(seg.t, isMarked, markBg) {
                            buildAnnotatedString {
                                append(seg.t)
                                val urls = URL_RE.findAll(seg.t)
                                    // Match ranges are inclusive, so 1 is added to give addStyle
                                    // its exclusive end.
                                    for (u in urls) addStyle(SpanStyle(textDecoration = TextDecoration.Underline), u.range.first, u.range.last + 1)
                                var mi = 0
                                for (r in sentences) {
                                    if (isMarked[mi]) {
                                        // Whitespace is trimmed from both ends before
                                        // highlighting. For example, the range 4..8 over " Hi. "
                                        // moves s from 4 to 5 and e from 9 to 8, so only "Hi." is
                                        // styled. A sentence made only of whitespace ends with s
                                        // == e and gets no style.
                                        var s = r.first
                                        var e = r.last + 1
                                        while (s < e && seg.t[s].isWhitespace()) s++
                                        while (e > s && seg.t[e - 1].isWhitespace()) e -= 1
                                        if (s < e) addStyle(SpanStyle(background = markBg), s, e)
                                    }
                                    mi++
                                }
                            }
                        }
                        // Heading segments always use bold serif 19. Other text uses serif 17 if
                        // it contains any CJK character, and sans 17 otherwise. CJK text also gets
                        // the taller 30sp line height.
                        val segStyle = (if (seg.h) T.serif(19, FontWeight.Bold)
                                        else if (isCjk) T.serif(17, base) else T.sans(17, base))
                            .copy(lineHeight = if (isCjk) 30.sp else 26.sp)
                        Text(
                            ann,
                            color = if (active && follow) T.brown else T.ink,
                            style = segStyle,
                            onTextLayout = LayoutResultCapture(segLayout),
                            modifier = Modifier.onGloballyPositioned(TextCoordsCapture(segCoords)),
                        )
                        // The revision line needs both the author and the version to be non-null.
                        if (seg.by != null && seg.v != null) {
                            Text("${seg.by} 修订 · v${seg.v}", color = T.muted, style = T.sans(12))
                        }
                    }
                }
            }
    }
}
