package app.elvarix.tingdao.ui

import androidx.compose.ui.input.pointer.PointerInputScope

// Pointer input block whose body does no work.
internal class TranscriptOverlayPointerInput : suspend (PointerInputScope) -> Unit {
    /**
     * Returns immediately without awaiting or consuming any pointer event.
     */
    override suspend fun invoke(pointerInputScope: PointerInputScope) {
    }
}
