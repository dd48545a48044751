package app.elvarix.tingdao.ui

import androidx.compose.ui.text.TextLayoutResult

/** Captures the text's TextLayoutResult into layout[0]. */
internal class LayoutResultCapture(private val layout: Array<TextLayoutResult?>) : (TextLayoutResult) -> Unit {
  /**
   * Overwritten on each relayout, so taps use the latest line breaks.
   */
  override fun invoke(result: TextLayoutResult) { layout[0] = result }
}
