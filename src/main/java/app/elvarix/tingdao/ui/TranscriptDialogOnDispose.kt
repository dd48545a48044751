package app.elvarix.tingdao.ui

import androidx.compose.runtime.DisposableEffectResult

internal class TranscriptDialogOnDispose(private val req: TranscriptRequest) : DisposableEffectResult {
  // Clears the shared request only while it is still this dialog's own.
  public override fun dispose() {
    // Identity check, so a newer dialog's request set meanwhile survives this disposal.
    if (transcriptRequest === req) {
      transcriptRequest = null
    }
  }
}
