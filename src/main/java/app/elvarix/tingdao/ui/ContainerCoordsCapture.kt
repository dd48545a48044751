package app.elvarix.tingdao.ui

import androidx.compose.ui.layout.LayoutCoordinates

/** Captures the outer element's layout coords into box[0]. */
internal class ContainerCoordsCapture(private val box: Array<LayoutCoordinates?>) : (LayoutCoordinates) -> Unit {
  /**
   * Slot 0 is the container; tap handlers measure offsets from it.
   */
  override fun invoke(coordinates: LayoutCoordinates) { box[0] = coordinates }
}
