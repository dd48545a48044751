package app.elvarix.tingdao.ui

import androidx.compose.runtime.Composer
import app.elvarix.tingdao.model.Book
import app.elvarix.tingdao.model.Lesson

class TranscriptLambda1(private val book: Book, private val lesson: Lesson, private val action: () -> Unit, private val cancel: () -> Unit, private val index: Int, private val classId: Int) : Function2<Composer, Int, Unit> {
  /**
   * classId 0 restarts the dialog; every other value, including unknown ids, restarts the panel
   * with the same arguments.
   */
  override fun invoke(p1: Composer, p2: Int): Unit = when (classId) {
    0 -> transcriptDialogRestart(book, lesson, action, cancel, index, p1, p2)
    else -> transcriptPanelRestart(book, lesson, action, cancel, index, p1, p2)
  }
}
