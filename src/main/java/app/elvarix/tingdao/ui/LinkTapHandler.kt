/*
 * Handles a tap on one transcript segment using the coordinates and text layout that the capture
 * callbacks store in the shared arrays. The tap becomes a character offset: a URL there is opened,
 * else that sentence is reported, else the whole segment, and only with follow set does playback
 * jump to the segment start.
 */
package app.elvarix.tingdao.ui

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.TextLayoutResult
import app.elvarix.tingdao.model.Book
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.Player
import app.elvarix.tingdao.model.TranscriptSeg

internal class LinkTapHandler(
  private val box: Array<LayoutCoordinates?>, private val layout: Array<TextLayoutResult?>,
  private val seg: TranscriptSeg,
  private val scope: PointerInputScope,
  private val follow: Boolean, private val top: TopJump,
  private val player: Player, private val lesson: Lesson, private val book: Book,
  private val uriHandler: UriHandler,
  private val reportDelegate: State<((TranscriptSeg, String) -> Unit)?>,
  private val sents: List<IntRange>,
) : (Offset) -> Unit {
  override fun invoke(offset: Offset) {
    val containerCoords = box[0]; val textCoords = box[1]; val textLayout = layout[0]
    if (containerCoords != null && textCoords != null && textLayout != null && containerCoords.isAttached && textCoords.isAttached) {
      // Tap offsets are container-local, so subtracting the text's position gives a text-local
      // point: tap (50,30) with text at (10,20) becomes (40,10).
      val charOff = textLayout.multiParagraph.getOffsetForPosition(offset - containerCoords.localPositionOf(textCoords, Offset.Zero))
      val urlMatch = URL_RE.findAll(seg.t).firstOrNull { charOff in it.range }
      if (urlMatch != null) { runCatching { uriHandler.openUri(urlMatch.value) }; return }
      reportDelegate.value?.let { report ->
        val idx = sents.indexOfFirst { charOff in it }.let { if (it < 0) sents.lastIndex else it }
        // With no sentence ranges, getOrNull(-1) yields null, so the whole segment text is
        // reported.
        val sentence = sents.getOrNull(idx)?.let { seg.t.substring(it.first, it.last + 1).trim() } ?: ""
        report.invoke(seg, sentence.ifEmpty { seg.t })
        return
      }
    }
    // Reached when the layout data is missing or detached.
    reportDelegate.value?.let { report -> report.invoke(seg, seg.t); return }
    if (!follow) return
    top.setHeld(false)
    if (player.isCurrent(lesson)) { player.seek(seg.s); if (!player.isPlaying) player.resume() }
    else player.play(lesson, book, seg.s)
  }
}
