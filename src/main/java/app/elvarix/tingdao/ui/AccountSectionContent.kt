/*
 * Renders the account part of a settings list as Compose rows. With a session it shows a sync row,
 * a name row, an admin-only feedback inbox row, and logout and delete rows; without one it shows a
 * single row that opens the login route. Sync and account deletion run as coroutines on the
 * caller's scope, and deletion first passes through a local confirmation dialog.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.elvarix.tingdao.model.Account
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Date

@Composable
internal fun AccountSectionContent(scope: CoroutineScope, account: Account, nav: Nav, rename: () -> Unit, logout: () -> Unit) {
    // This flag is remembered with the composable, so an open dialog stays open across
    // recompositions.
    var confirmDelete by remember { mutableStateOf(false) }
    // Copied into a local so the null check and the later email read use the same value.
    val session = account.session
    if (session != null) {
        RowDivider()
        // The subtitle checks syncing first, then lastSync. If a sync is running, it shows the
        // syncing text even when a time exists. Otherwise a stored timestamp is read as epoch
        // millis and shown as "已同步 · " plus the short local time.
        ListRow(
            title = session.email ?: "已登录",
            subtitle = if (account.syncing) "正在同步…"
            else if (account.lastSync != null) {
                "已同步 · " + DateFormat.getTimeInstance(DateFormat.SHORT)
                    .format(Date(account.lastSync!!))
            } else "点一下同步",
            onClick = { scope.launch { account.sync() } },
        ) {
            // The trailing slot holds a spinner only while syncing and is empty otherwise.
            if (account.syncing) {
                CircularProgressIndicator(Modifier.size(20.dp), color = T.brown, strokeWidth = 2.dp)
            }
        }
        RowDivider()
        ListRow(title = "名字", onClick = rename) {
            Text(
                account.nick.ifEmpty { "未设置" },
                color = T.muted, style = T.sans(15),
            )
            Chevron()
        }
        // Only admin accounts get the feedback inbox row.
        if (account.isAdmin) {
            RowDivider()
            ListRow(
                title = "反馈箱", subtitle = "大家对每一课提的问题和建议",
                onClick = { nav.push(Route.FeedbackInbox) },
            ) {}
        }
        RowDivider()
        // Logging out asks first: the caller's confirmation dialog.
        ListRow(title = "退出登录", onClick = logout)
        RowDivider()
        ListRow(title = "删除账号", onClick = { confirmDelete = true }) {}
    } else {
        ListRow(
            title = "登录同步",
            subtitle = "收藏、进度、笔记在手机之间同步",
            onClick = { nav.push(Route.Login) },
        ) {}
    }
    // This check sits outside the session branch, so the dialog shows whenever the flag is set.
    if (confirmDelete) {
        // Confirm clears the flag before launching deleteAccount, so the dialog closes at once
        // instead of waiting for the coroutine. Dismissing or cancelling only clears the flag.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("删除账号？", style = T.serif(17)) },
            text = {
                Text(
                    "账号和云端的收藏、进度、反馈都会被永久删除，不能恢复。本机已下载的课程和笔记会保留。",
                    color = T.muted, style = T.serif(15),
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch { account.deleteAccount() }
                }) {
                    Text("确认删除", color = T.brown)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("取消") }
            },
        )
    }
}
