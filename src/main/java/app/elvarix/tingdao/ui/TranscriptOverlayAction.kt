package app.elvarix.tingdao.ui

import androidx.compose.runtime.MutableState
import app.elvarix.tingdao.model.TranscriptSeg

// Segment handler; classId selects which of the two handlers runs.
class TranscriptOverlayAction(
    val seg: TranscriptSeg,
    val state: MutableState<Boolean>,
    val state1: MutableState<Boolean>,
    val classId: Int
) : Function0<Unit> {
    override fun invoke() {
        when (classId) {
            // Only classId 0 runs the click handler; any other value, negative included, runs the
            // long-click handler.
            0 -> TranscriptOverlayContent.onSegmentClick(seg, state, state1)
            else -> TranscriptOverlayContent.onSegmentLongClick(seg, state, state1)
        }
    }
}
