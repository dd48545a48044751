/*
 * Marks the sentence under a long-press, mapping the press point to a character offset through the
 * coordinates and text layout that the capture callbacks store in the shared arrays.
 */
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
    val containerCoords = box[0]; val textCoords = box[1]; val textLayout = layout[0]
    if (containerCoords != null && textCoords != null && textLayout != null && containerCoords.isAttached && textCoords.isAttached) {
      val charOff = textLayout.multiParagraph.getOffsetForPosition(offset - containerCoords.localPositionOf(textCoords, Offset.Zero))
      // An offset inside no range falls back to the last sentence; with no ranges the index is -1,
      // the sentence is empty and nothing is marked.
      val i = sents.indexOfFirst { charOff in it }.let { if (it < 0) sents.lastIndex else it }
      val sentence = sents.getOrNull(i)?.let { r -> seg.t.substring(r.first, r.last + 1).trim() } ?: ""
      if (sentence.isNotEmpty()) markDelegate.value.invoke(seg, i, sentence)
    }
  }
}
