package app.elvarix.tingdao.ui

import androidx.compose.runtime.State

class TranscriptLambda10(private val state: State<*>, private val classId: Int) : Function0<Any?> {
  /**
   * classId 0 yields the derived value; every other id yields the snapshot.
   */
  override fun invoke(): Any? = when (classId) {
    0 -> transcriptDerivedValue(state)
    else -> transcriptDerivedSnapshot(state)
  }
}
