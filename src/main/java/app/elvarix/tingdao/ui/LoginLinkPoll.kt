/*
 * The loop only exits through its two returns, or when the calling coroutine is cancelled while
 * waiting in delay.
 */
package app.elvarix.tingdao.ui

import androidx.compose.runtime.MutableState
import app.elvarix.tingdao.model.Account
import kotlinx.coroutines.delay

/**
 * 每 2 秒轮询一次邮箱确认链接是否已被点开。
 * 确认已完成时，退回进入登录页之前的页面；链接失效时给出提示并停止轮询。
 */
internal suspend fun pollLoginLink(
	account: Account, nav: Nav,
	linkOnly: MutableState<Boolean>
) {
	while (true) {
		delay(2000)
		when (account.pollEmailLink()) {
			Account.LinkPoll.SignedIn -> { nav.pop(); return }
			Account.LinkPoll.Expired -> {
				// linkOnly, set by sendLoginCode, picks a message that leaves out the code option.
				account.error = if (linkOnly.value) "确认链接已失效，请重新发送" else
					"确认链接已失效，请输入验证码或重发"
				return
			}
			Account.LinkPoll.Pending -> {}
		}
	}
}
