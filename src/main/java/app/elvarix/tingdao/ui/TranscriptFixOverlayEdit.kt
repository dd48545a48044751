/*
 * Submits a correction for one transcript segment and reloads the lesson's edits when the account
 * accepts it; the overlay closes only on success.
 */
package app.elvarix.tingdao.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.elvarix.tingdao.model.Account
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.TranscriptSeg
import app.elvarix.tingdao.model.Transcripts

internal suspend fun submitFixOverlayEdit(account: Account, lesson: Lesson, key: String, seg: TranscriptSeg, ctx: Context, onDismiss: () -> Unit, text: MutableState<String>, busy: MutableState<Boolean>) {
  val submitted: Boolean = account.submitTranscriptEdit(lesson.id, key, seg.s, seg.t, fixOverlayText(text), savedDisplayName(ctx))
  if (submitted) {
    Transcripts.loadEdits(lesson, account)
  }
  // Cleared on both outcomes, so a failed send leaves the overlay open and no longer busy.
  setFixOverlayBusy(busy, false)
  if (submitted) {
    onDismiss()
  }
}
