/*
 * Submits the chosen kind and text for a lesson, then clears busy either way; only on success is
 * the text emptied and done set, so failed input stays for another try.
 */
package app.elvarix.tingdao.ui

import androidx.compose.runtime.MutableState
import app.elvarix.tingdao.model.Account

internal suspend fun sendFeedbackSheet(
    account: Account,
    lessonId: String,
    kindState: MutableState<Account.Feedback.Kind>,
    textState: MutableState<String>,
    busyState: MutableState<Boolean>,
    doneState: MutableState<Boolean>,
) {
    val ok = account.submitFeedback(lessonId, kindState.value, textState.value)
    busyState.value = false
    if (ok) {
        textState.value = ""
        doneState.value = true
    }
}
