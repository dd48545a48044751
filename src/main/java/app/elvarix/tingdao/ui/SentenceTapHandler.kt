package app.elvarix.tingdao.ui

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.TextLayoutResult
import app.elvarix.tingdao.model.TranscriptSeg

internal class SentenceTapHandler(
  private val box: Array<LayoutCoordinates?>, private val layout: Array<TextLayoutResult?>,
  private val sents: List<IntRange>, private val seg: TranscriptSeg,
  private val markDelegate: State<(TranscriptSeg, Int, String) -> Unit>,
) : (Offset) -> Unit {
  override fun invoke(offset: Offset) {
    val lc = box[0]; val cc = box[1]; val tl = layout[0]
    // Before first layout or after detach a slot is null or unattached, and the tap is dropped.
    if (lc != null && cc != null && tl != null && lc.isAttached && cc.isAttached) {
      // Shifts the tap from container to text coordinates: tap (120, 40), text at (16, 8) gives
      // (104, 32).
      val charOff = tl.multiParagraph.getOffsetForPosition(offset - lc.localPositionOf(cc, Offset.Zero))
      // A char past every range falls back to the last sentence; empty sents gives -1, then ""
      // below.
      val i = sents.indexOfFirst { charOff in it }.let { if (it < 0) sents.lastIndex else it }
      val st = sents.getOrNull(i)?.let { r -> seg.t.substring(r.first, r.last + 1).trim() } ?: ""
      if (st.isNotEmpty()) markDelegate.value.invoke(seg, i, st)
    }
  }
}
