package app.elvarix.tingdao.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import app.elvarix.tingdao.model.Book
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.Player

/**
 * Captures the transcript list's state so its items can be emitted as lazy list content; invoke
 * forwards every field unchanged, with the LazyListScope last.
 */
class TranscriptLambda8(private val list: List<*>, private val book: Book, private val lesson: Lesson, private val count: Int, private val enabled: Boolean, private val otherList: List<*>, private val content: Function2<Any?, Any?, Unit>, private val state: MutableState<*>, private val state1: MutableState<*>, private val jump: TopJump, private val player: Player, private val set: Set<*>, private val value: Double?, private val amount: Long) : Function1<LazyListScope, Unit> {
  override fun invoke(p1: LazyListScope): Unit = transcriptListItems(list, book, lesson, count, enabled, otherList, content, state, state1, jump, player, set, value, amount, p1)
}
