package app.elvarix.tingdao.ui

class TranscriptLambda7(private val index: Int, private val classId: Int, private val target: Any?) : Function0<Unit> {
  /**
   * target is cast to TopJump for id 0, else to (Int) -> Unit.
   */
  @Suppress("UNCHECKED_CAST")
  override fun invoke(): Unit = when (classId) {
    0 -> jumpTo(target as TopJump, index)
    else -> onChapterPicked(target as (Int) -> Unit, index)
  }
}
