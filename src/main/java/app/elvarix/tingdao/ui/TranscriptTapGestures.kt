package app.elvarix.tingdao.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.TextLayoutResult
import app.elvarix.tingdao.model.Book
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.Player
import app.elvarix.tingdao.model.TranscriptSeg

/**
 * The per-segment gesture pipeline. detectTapGestures dispatches TAP → [LinkTapHandler]
 * (a URL at that char, else report the sentence at that char, else report the segment, else
 * seek playback when following) and LONG-PRESS → [SentenceTapHandler] (marks the tapped sentence).
 */
internal suspend fun PointerInputScope.transcriptTapGestures(
  box: Array<LayoutCoordinates?>,
  layout: Array<TextLayoutResult?>,
  sents: List<IntRange>,
  seg: TranscriptSeg,
  markDelegate: State<(TranscriptSeg, Int, String) -> Unit>,
  follow: Boolean, top: TopJump, player: Player,
  lesson: Lesson, book: Book,
  uriHandler: UriHandler,
  reportDelegate: State<((TranscriptSeg, String) -> Unit)?>,
) = detectTapGestures(
  onLongPress = SentenceTapHandler(box, layout, sents, seg, markDelegate),
  onTap = LinkTapHandler(box, layout, seg, this, follow, top, player, lesson, book, uriHandler, reportDelegate, sents),
)
