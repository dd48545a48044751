package app.elvarix.tingdao.ui

import androidx.compose.runtime.MutableState

class TranscriptLambda5(private val state: MutableState<*>, private val classId: Int) : Function1<Any?, Unit> {
  /**
   * The cast follows classId: id 5 expects an Int, all others a String; a mismatched argument
   * throws ClassCastException.
   */
  override fun invoke(p1: Any?): Unit = when (classId) {
    0 -> onFixTextChange(state, p1 as String)
    1 -> onLoginUserChange(state, p1 as String)
    2 -> onLoginPasswordChange(state, p1 as String)
    3 -> onFeedbackTextChange(state, p1 as String)
    4 -> onSpotReportTextChange(state, p1 as String)
    5 -> onBookChapterChange(state, p1 as Int)
    6 -> onSearchQueryChange(state, p1 as String)
    7 -> onNameChange(state, p1 as String)
    else -> onPlayerTextChange(state, p1 as String)
  }
}
