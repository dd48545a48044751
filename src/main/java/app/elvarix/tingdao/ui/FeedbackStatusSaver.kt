/*
 * Stores one status change as a suspend function that takes a CoroutineScope, so it fits where a
 * coroutine block is expected. Running it passes the feedback's id and the chosen status to the
 * account.
 */
package app.elvarix.tingdao.ui

import app.elvarix.tingdao.model.Account
import kotlinx.coroutines.CoroutineScope

/** Coroutine body that stores a new status for one feedback item. */
@Suppress("ClassName", "FunctionName", "LocalVariableName", "UNCHECKED_CAST", "UnusedParameter", "UNUSED_ANONYMOUS_PARAMETER")
internal class FeedbackStatusSaver(
  private val account: Account, private val feedback: Account.Feedback, private val status: Account.Feedback.Status
): suspend (CoroutineScope) -> Unit {

  override suspend operator fun invoke(scope: CoroutineScope) {
    account.setFeedbackStatus(feedback.id, status)
  }
}
