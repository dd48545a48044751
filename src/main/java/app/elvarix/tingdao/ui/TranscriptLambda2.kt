package app.elvarix.tingdao.ui

import androidx.compose.runtime.Composer

class TranscriptLambda2(private val index: Int, private val classId: Int) : Function2<Composer, Int, Unit> {
  /**
   * One class serves ten restart bodies chosen by classId; ids 0 to 8 are explicit, and any other
   * id restarts the empty transcript.
   */
  override fun invoke(p1: Composer, p2: Int): Unit = when (classId) {
    0 -> transcriptHintRestart(index, p1, p2)
    1 -> lessonStudyHeaderRestart(index, p1, p2)
    2 -> lessonStudyFooterRestart(index, p1, p2)
    3 -> sermonNotesHeaderRestart(index, p1, p2)
    4 -> sermonNotesEmptyRestart(index, p1, p2)
    5 -> sermonNotesFooterRestart(index, p1, p2)
    6 -> siblingAppsHeaderRestart(index, p1, p2)
    7 -> siblingAppsRowRestart(index, p1, p2)
    8 -> siblingAppsFooterRestart(index, p1, p2)
    else -> transcriptEmptyRestart(index, p1, p2)
  }
}
