package app.elvarix.tingdao.ui

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

// Draws a thin bar along the left edge of a highlighted line.
internal class TranscriptListHighlight(private val on: Boolean, private val hlBar: Color) : Function1<DrawScope, Unit> {
  public override fun invoke(scope: DrawScope) {
    // Nothing is drawn when off; the bar is 3dp wide, converted to pixels, spanning the full
    // height.
    if (on) {
      with(scope) {
        drawRect(color = hlBar, size = Size(3.dp.toPx(), size.height))
      }
    }
  }
}
