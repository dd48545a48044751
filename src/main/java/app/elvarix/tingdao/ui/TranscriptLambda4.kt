package app.elvarix.tingdao.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.elvarix.tingdao.model.Account
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.TranscriptSeg
import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything the transcript-fix submit needs so it can be passed as a no-argument callback;
 * fields are forwarded in constructor order.
 */
class TranscriptLambda4(private val account: Account, private val onA: () -> Unit, private val onB: () -> Unit, private val lesson: Lesson, private val scope: CoroutineScope, private val state: MutableState<*>, private val seg: TranscriptSeg, private val context: Context, private val state1: MutableState<*>) : Function0<Unit> {
  override fun invoke(): Unit = submitTranscriptFix(account, onA, onB, lesson, scope, state, seg, context, state1)
}
