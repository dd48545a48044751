package app.elvarix.tingdao.ui

import androidx.compose.ui.layout.LayoutCoordinates

/** Captures the text's layout coords into box[1]. */
internal class TextCoordsCapture(private val box: Array<LayoutCoordinates?>) : (LayoutCoordinates) -> Unit {
  /**
   * Slot 1 is the text; its position inside slot 0 shifts taps.
   */
  override fun invoke(coordinates: LayoutCoordinates) { box[1] = coordinates }
}
