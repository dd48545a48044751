/*
 * Sends a code to the trimmed email and records the outcome in the caller's flags, holding busy
 * true around the call.
 */
package app.elvarix.tingdao.ui

import androidx.compose.runtime.MutableState
import app.elvarix.tingdao.model.Account

internal suspend fun sendLoginCode(
	account: Account,
	busy: MutableState<Boolean>, email: MutableState<String>,
	sent: MutableState<Boolean>, linkOnly: MutableState<Boolean>
) {
	busy.value = true
	val ok = account.sendCode(email.value.trim())
	sent.value = ok
	// Set only when sending succeeded and linkPick is non-null; a failed send clears it.
	linkOnly.value = sent.value && account.linkPick != null
	busy.value = false
}
