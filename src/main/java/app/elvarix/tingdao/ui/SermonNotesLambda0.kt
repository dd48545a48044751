package app.elvarix.tingdao.ui

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

// Shared callback for the note audio bar (player effect and seek) and the scrubber's pointer input, picked by classId.
@Suppress("UNCHECKED_CAST")
class SermonNotesLambda0(
    private val target: Any,
    private val state: MutableState<*>,
    private val classId: Int,
) : Function1<Any?, Any?> {
    /**
     * Any classId other than 0 or 1 takes the scrubber branch. The unchecked casts throw
     * ClassCastException when called if target, state or p1 don't fit that branch.
     */
    override fun invoke(p1: Any?): Any? = when (classId) {
        0 -> noteAudioBarEffect(target as ExoPlayer, state as MutableState<Boolean>, p1 as DisposableEffectScope)
        1 -> seekToFraction(target as ExoPlayer, state as MutableState<Float>, p1 as Double)
        else -> onScrubberPointer(target as PointerInputScope, state as MutableState<Boolean>, p1 as Offset)
    }
}
