/*
 * Passes the trimmed email and the untrimmed code to Account.verify and returns its result.
 */
package app.elvarix.tingdao.ui

import androidx.compose.runtime.MutableState
import app.elvarix.tingdao.model.Account

internal suspend fun verifyLoginCode(
	account: Account,
	email: MutableState<String>, code: MutableState<String>
) = account.verify(email.value.trim(), code.value)
