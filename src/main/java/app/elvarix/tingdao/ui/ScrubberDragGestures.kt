/*
 * Turns a horizontal drag on a scrubber into a seek: drag start and every move store the pointer's
 * clamped width fraction in the shared drag state, and drag end converts that fraction into a
 * time.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

// Tracks the drag as a 0..1 fraction of the scrubber width and seeks when the drag ends.
internal suspend fun scrubberDragGestures(scope: PointerInputScope, drag: MutableState<Number?>, duration: Double, seek: (Double) -> Unit) {
    // Both end and cancel reset drag to null, so it is non-null only during a drag.
    scope.detectDragGestures(
        onDragStart = { offset ->
            drag.value = (offset.x / scope.size.width).toDouble().coerceIn(0.0, 1.0)
        },
        onDragEnd = {
            val fraction = drag.value
            if (fraction != null) {
                val value = fraction.toDouble()
                // A zero or negative duration skips the seek; otherwise a fraction of 0.25 with a
                // duration of 200.0 seeks to 50.0.
                if (duration > 0.0) {
                    seek(value * duration)
                }
            }
            drag.value = null
        },
        onDragCancel = {
            drag.value = null
        },
        onDrag = { change, _ ->
            drag.value = (change.position.x / scope.size.width).toDouble().coerceIn(0.0, 1.0)
        }
    )
}
