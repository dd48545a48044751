/*
 * Renders a two-phase e-mail login screen. Before the mail is sent, it shows an address field and
 * a send button; after, it shows a number to tap in the e-mail, an optional 6-digit code entry and
 * a way back. The caller owns all state through MutableState holders, and the private helpers
 * below only write to them or launch coroutines in the given scope, so each write shows up on
 * recomposition. busyState disables the buttons and shows a spinner while a request runs, and a
 * successful link claim or code check pops navigation.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.elvarix.tingdao.model.Account

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun LoginScreenContent(
    account: Account,
    scope: CoroutineScope,
    nav: Nav,
    emailState: MutableState<String>,
    sentState: MutableState<Boolean>,
    linkOnlyState: MutableState<Boolean>,
    codeState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    // Each state is read once here, so the whole body renders from one snapshot while changes go
    // through the helper functions.
    val email = emailState.value
    val sent = sentState.value
    val code = codeState.value
    val busy = busyState.value
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            "登录后，收藏、收听进度和笔记会在你的安卓手机和 iPhone 之间同步。",
            style = T.sans(15),
            color = T.muted,
        )

        // The address is locked once the mail is sent, so the code is checked against the address
        // the mail went to; the "换个邮箱" button unlocks it by clearing sentState.
        Field(
            hint = "邮箱",
            value = email,
            keyboard = KeyboardType.Email,
            enabled = !sent,
            onChange = { emailChanged(emailState, it) },
        )

        if (sent) {
            // With a null linkPick, no number is shown and no background wait runs, leaving only
            // the code path.
            account.linkPick?.let { pick ->
                Column(
                    Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        pick.toString(),
                        style = T.sans(48).copy(fontWeight = FontWeight.Bold),
                        color = T.brown,
                    )
                    Text("在邮件里点「确认登录」，再点这个数字",
                        style = T.sans(14), color = T.muted)
                }
                // Waits in the background until the shown number is claimed from the e-mail
                LaunchedEffect(pick) {
                    // linkOnlyState is read only when the effect starts and is not a key, so a
                    // later change neither restarts nor stops the loop.
                    if (linkOnlyState.value) return@LaunchedEffect
                    // A false result or any exception both lead to another try after 500 ms. The
                    // loop ends only on a successful claim, or when the effect leaves composition
                    // or pick changes.
                    while (true) {
                        try {
                            if (account.waitForLinkClaim(pick)) {
                                // Any stale error is cleared before leaving the screen.
                                account.error = null
                                nav.pop()
                                return@LaunchedEffect
                            }
                        } catch (e: Exception) {
                            // retried after a short pause
                        }
                        delay(500)
                    }
                }
            }
            val shownEmail = email.trim()
            Text("登录邮件已发到 $shownEmail", style = T.sans(14), color = T.muted)

            if (!linkOnlyState.value) {
                Field(
                    hint = "或者输入邮件里的 6 位验证码",
                    value = code,
                    keyboard = KeyboardType.Number,
                    onChange = { codeChanged(codeState, it) },
                )

                // codeChanged keeps only digits, so a length of 6 here means six digits.
                PrimaryButton(
                    "登录",
                    enabled = code.length == 6 && !busy,
                    onClick = {
                        submitLoginCode(account, emailState, codeState, scope, nav, busyState)
                    },
                )
            }

            // Only sent and code are reset; the typed address stays for editing.
            TextButton({ sentReset(sentState, codeState) }) { Text("换个邮箱") }
        } else {
            Text("不用设密码，在邮件里点确认就能登录。", style = T.sans(14),
                color = T.muted)
            // The only format check is for an '@', so "a@" enables the button.
            val emailValid = email.contains("@")
            PrimaryButton(
                "发送登录邮件",
                enabled = emailValid && !busy,
                onClick = { sendLinkLaunch(scope, account, emailState, sentState, linkOnlyState, busyState) },
            )
        }

        // The spinner is shown while either sendLinkLaunch or submit is running.
        if (busy) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally),
            color = T.brown)

        // The error text is taken from account, which the helpers set or clear.
        account.error?.let {
            Text(it, style = T.sans(14), color = Danger)
        }
    }
}

private fun emailChanged(state: MutableState<String>, value: String) {
    state.value = value
}

private fun sentReset(sentState: MutableState<Boolean>, codeState: MutableState<String>) {
    sentState.value = false
    // Clearing the code means a later send starts with an empty code field.
    codeState.value = ""
}

private fun sendLinkLaunch(
    scope: CoroutineScope,
    account: Account,
    emailState: MutableState<String>,
    sentState: MutableState<Boolean>,
    linkOnlyState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
) {
    scope.launch {
        // Busy is set before the request, which disables both buttons until it finishes.
        busyState.value = true
        account.error = null
        try {
            // A false return leaves the first phase shown with no message; only a caught exception
            // sets "连不上服务器".
            if (account.requestLoginLink(emailState.value.trim())) {
                sentState.value = true
                // Setting linkOnly to false shows the code entry and lets the new wait loop run.
                linkOnlyState.value = false
            }
        } catch (e: Exception) { account.error = "连不上服务器" }
        // Busy is cleared after both the success path and the caught-failure path.
        busyState.value = false
    }
}

private fun codeChanged(state: MutableState<String>, value: String) {
    // For example, "12-34 5678" becomes "123456".
    state.value = value.filter { ch -> ch.isDigit() }.take(6)
}

private fun submitLoginCode(
    account: Account,
    emailState: MutableState<String>,
    codeState: MutableState<String>,
    scope: CoroutineScope,
    nav: Nav,
    busyState: MutableState<Boolean>,
) {
    // submit decides navigation by whether this block throws, not by any value verifyLoginCode
    // returns.
    submit(scope, nav, busyState) {
        val em = emailState.value.trim()
        val c = codeState.value
        account.verifyLoginCode(em, c)
        account.error = null
    }
}

// Runs the work while busy; leaves the screen only when it returns without throwing.
private fun submit(scope: CoroutineScope, nav: Nav, busy: MutableState<Boolean>, work: suspend () -> Unit) {
    scope.launch {
        busy.value = true
        // Cancellation is rethrown so it propagates instead of counting as a failed attempt; any
        // other exception gives ok = false and keeps the screen.
        val ok = try { work(); true } catch (e: CancellationException) { throw e } catch (e: Exception) { false }
        // Busy is cleared before popping, whether or not the work succeeded.
        busy.value = false
        if (ok) nav.pop()
    }
}
