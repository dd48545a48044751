/*
 * Compose UI for the account area: a settings section that shows either the offline state or the
 * signed-in state with a logout confirmation, a shared styled single-line input, and a login
 * screen for syncing. Both screens read the account and navigation from composition locals, run
 * account operations in a remembered coroutine scope, and show account.error in red. On the login
 * screen, the server address, username and password states are shared by both WebDAV cards, so
 * typing in one card fills the other. The email-login state is created here and handed to
 * LoginScreenContent. Submissions go through submit, which flips busy to disable the buttons and
 * leaves the screen only when the operation reports success.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import app.elvarix.tingdao.model.Account
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Red used for error text on both screens; internal visibility lets other files in this module use
 * it too.
 */
internal val Danger = Color(0xFFC0392B)

/**
 * Two remembered flags drive the dialogs: editingName opens NameDialog and confirmingLogout opens
 * the logout AlertDialog. The signed-in actions are delegated to AccountSectionContent, which gets
 * callbacks that only set those flags.
 */
@Composable
fun AccountSection() {
    val account = LocalAccount.current
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    var confirmingLogout by remember { mutableStateOf(false) }
    var editingName by remember { mutableStateOf(false) }

    // The dialog is emitted whenever the flag is set, and its callback clears the flag to close
    // it.
    if (editingName) NameDialog(false) { editingName = false }

    SectionTitle("账号")
    Card {
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            // The session is copied into a local so the else branch can use it as non-null; a
            // property of another object cannot be smart-cast.
            val session = account.session
            if (session == null) {
                Text("离线使用 · 收听数据仅保存在本机", style = T.sans(15), color = T.muted)
                Row(Modifier.padding(top = 10.dp)) {
                    PrimaryButton("创建本地账号", modifier = Modifier.fillMaxWidth()) {
                        // Account creation runs in the coroutine scope, so the click handler
                        // returns at once.
                        scope.launch { account.createLocalAccount() }
                    }
                }
                Row(Modifier.padding(top = 10.dp)) {
                    // Both signing in and binding WebDAV later lead to the same Login route.
                    PrimaryButton("登录同步", outlined = true, modifier = Modifier.fillMaxWidth()) { nav.push(Route.Login) }
                }
            } else {
                // A missing webdav object counts as not configured, because null == true is false.
                val configured = account.webdav?.configured == true
                Text(
                    "${session.displayName} · WebDAV：${if (configured) "已配置，可同步收听数据" else "未配置"}",
                    style = T.sans(15),
                    color = T.muted,
                )
                Row(Modifier.padding(top = 10.dp)) {
                    Column(modifier = Modifier.padding(top = 4.dp, bottom = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        PrimaryButton("绑定 WebDAV", outlined = true, modifier = Modifier.fillMaxWidth()) { nav.push(Route.Login) }
                    }
                }
            }
        }
        // 已登录时同一张卡片里：同步、名字、反馈箱（管理员）、退出登录（先确认）、删除账号
        if (account.session != null) AccountSectionContent(scope, account, nav, { editingName = true }) { confirmingLogout = true }
    }
    // Errors appear under the card only while signed in; in the offline state they are not shown
    // here.
    account.error?.let {
        if (account.session != null) {
            Text(it, style = T.sans(13), color = Danger, modifier = Modifier.padding(top = 6.dp))
        }
    }

    // Logout confirmation.
    if (confirmingLogout) {
        // Confirming clears the flag only after logout(false) returns inside the coroutine, so the
        // dialog stays up while logout runs. Cancel and outside taps just clear the flag.
        AlertDialog(
            onDismissRequest = { confirmingLogout = false },
            containerColor = T.surface,
            title = { Text("退出登录后清空收听数据？", style = T.sansMedium(17)) },
            text = { Text("清空会不可撤销地删除本机的收听历史与 WebDAV 绑定。", style = T.sans(15)) },
            confirmButton = {
                TextButton(onClick = { scope.launch { account.logout(false); confirmingLogout = false } }) {
                    Text("确定", style = T.sansMedium(15))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmingLogout = false }) {
                    Text("取消", style = T.sansMedium(15))
                }
            },
        )
    }
}

/**
 * The hint is drawn only while value is empty, and hidden masks the input with password dots. The
 * keyboard argument chooses the soft keyboard type, and enabled is passed straight to the text
 * field.
 */
@Composable
internal fun Field(hint: String, value: String, keyboard: KeyboardType, enabled: Boolean = true, hidden: Boolean = false, onChange: (String) -> Unit) {
    val shape = RoundedCornerShape(T.rBtn)
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .background(T.surface, shape)
            .border(1.dp, T.line, shape),
        enabled = enabled,
        textStyle = T.sans(17).copy(color = T.ink),
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        visualTransformation = if (hidden) PasswordVisualTransformation() else VisualTransformation.None,
        singleLine = true,
        cursorBrush = SolidColor(T.brown),
        decorationBox = { inner ->
            Box(modifier = Modifier.padding(horizontal = 14.dp), contentAlignment = Alignment.CenterStart) {
                // The hint sits in the same Box as the inner field, and because it shows only for
                // empty input, it never overlaps typed text.
                if (value.isEmpty()) Text(hint, style = T.sans(17), color = T.muted)
                inner()
            }
        },
    )
}

/**
 * Only one server address, username and password are kept, and both cards edit them, so the values
 * carry over between the app-account login and the WebDAV binding.
 */
@Composable
fun LoginScreen() {
    val account = LocalAccount.current
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    var serverURL by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    var showOwnPassword by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // 邮箱登录（LoginScreenContent）的状态
    val email = remember { mutableStateOf("") }
    // Once sent becomes true, the conditional LaunchedEffect below starts polling. If sent turns
    // false again, the effect leaves composition and the polling is cancelled.
    val sent = remember { mutableStateOf(false) }
    val linkOnly = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf("") }
    val mailBusy = remember { mutableStateOf(false) }
    // Clear any stale error when the screen opens.
    LaunchedEffect(Unit) { account.error = null }
    // 登录邮件发出后，等邮件里的确认链接被点开
    if (sent.value) LaunchedEffect(Unit) { pollLoginLink(account, nav, linkOnly) }

    // Runs the work while marking the screen busy; leaves the screen when it succeeds.
    fun submit(work: suspend () -> Boolean): Job = scope.launch {
        // While busy is true, every button gated on !busy is disabled, so a second submission
        // cannot start until work returns.
        busy = true
        val ok = work()
        busy = false
        // A false result keeps the screen open so that account.error can be read below the form.
        if (ok) nav.pop()
    }

    Page("登录同步") {
        // The password is remembered inside the Page content and shared by both cards' password
        // fields.
        var password by remember { mutableStateOf("") }
        LoginScreenContent(account, scope, nav, email, sent, linkOnly, code, mailBusy)
        Spacer(Modifier.height(16.dp))
        SectionTitle("登录后绑定 WebDAV（弹弹手机版后台）")
        Card {
            Column(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // This field writes the same serverURL that the second card's address field edits.
                Field("服务器地址 例 http://你的IP:4080", serverURL, KeyboardType.Uri) { serverURL = it }
                Field("应用账号", username, KeyboardType.Text) { username = it }
                Field("应用密码", password, KeyboardType.Password, hidden = !showPassword) { password = it }
                @OptIn(ExperimentalMaterial3Api::class)
                FilterChip(
                    selected = showPassword,
                    onClick = { showPassword = !showPassword },
                    label = { Text("显示密码") },
                    enabled = password.isNotEmpty(),
                )
                // Success of loginRemote pops the screen; failure leaves the entries in place so
                // the user can retry.
                PrimaryButton("用应用账号登录", modifier = Modifier.fillMaxWidth(), enabled = !busy) {
                    submit { account.loginRemote(serverURL, username, password) }
                }
                // This button also requires an existing session, so without one only the lower
                // card's button can bind WebDAV.
                PrimaryButton(
                    "使用自己的 WebDAV",
                    outlined = true,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && account.session != null,
                ) {
                    submit { account.bindWebDAV(serverURL, username, password) }
                }
            }
        }
        Text("应用账号使用弹弹手机版后台的用户名与密码；自己的 WebDAV 会直接连接你填写的地址，可不依赖弹弹手机版。联网后，受影响资料会自动推送到你的 WebDAV。",
            Modifier.padding(top = 8.dp), color = T.muted, style = T.sans(13))
        // Failures from either card show here. The error is cleared each time the screen opens, so
        // a message from an earlier visit is not shown again.
        account.error?.let { Text(it, style = T.sans(13), color = Danger, modifier = Modifier.padding(top = 6.dp)) }

        Spacer(Modifier.height(16.dp))
        SectionTitle("使用自己的 WebDAV（必须先有本地账号）")
        Card {
            Column(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // These inputs are bound to the same state as the first card.
                Field("WebDAV 地址", serverURL, KeyboardType.Uri) { serverURL = it }
                Field("账号", username, KeyboardType.Text) { username = it }
                Field("密码", password, KeyboardType.Password, hidden = !showOwnPassword) { password = it }
                @OptIn(ExperimentalMaterial3Api::class)
                FilterChip(
                    selected = showOwnPassword,
                    onClick = { showOwnPassword = !showOwnPassword },
                    label = { Text("显示密码") },
                    enabled = password.isNotEmpty(),
                )
                // Unlike the upper binding button, this one is gated only on busy.
                PrimaryButton("使用自己的 WebDAV", outlined = true, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
                    submit { account.bindWebDAV(serverURL, username, password) }
                }
            }
        }
    }
}
