/*
 * Cleans up a Compose effect's player when the effect leaves: detaches the given listener, then
 * releases the ExoPlayer.
 */
package app.elvarix.tingdao.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class NoteAudioBarDisposable(
    private val exo: ExoPlayer,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() {
        exo.removeListener(listener)
        // Once released, this player cannot be used again.
        exo.release()
    }
}
