/*
 * Compose screens and bottom sheets for lesson feedback and transcript edits, all reading and
 * writing through the account taken from LocalAccount. FeedbackInboxScreen shows per-lesson open
 * counts from account.feedbackSummary and pushes the FeedbackLesson or TranscriptEdits route.
 * FeedbackLessonScreen and TranscriptEditsScreen each keep a list in remembered state and fill it
 * in a LaunchedEffect. After a resolve or delete they await the call and then reload the whole
 * list from the account instead of editing it in place. SpotReportSheet reports one spot in a
 * lesson and can swap itself for FeedbackSheet, which loads the user's own feedback for that
 * lesson before showing it.
 */
package app.elvarix.tingdao.ui

import android.content.Context
import android.os.Build

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import app.elvarix.tingdao.model.Account.Feedback
import app.elvarix.tingdao.model.Account.TranscriptEdit
import app.elvarix.tingdao.model.Library
import app.elvarix.tingdao.model.clock
import app.elvarix.tingdao.model.fullTitle

import kotlinx.coroutines.launch

// 反馈：Mac 上用 scripts/fetch-feedback.py 来读。

/** 按课列出反馈，可以逐条放掉 */
@Composable
fun FeedbackLessonScreen(lessonId: String) {
    val account = LocalAccount.current
    val lib = LocalLib.current
    val scope = rememberCoroutineScope()
    // The MutableState holder itself is kept, not only the delegated value, so that
    // FeedbackLessonCard below is handed the same state object this screen reads through items.
    val itemsState = remember { mutableStateOf<List<Feedback>>(emptyList()) }
    var items by itemsState

    // Keyed on lessonId, so opening another lesson reloads. Until the first load returns, items is
    // the initial empty list, so the empty message shows briefly even for a lesson that has
    // feedback.
    LaunchedEffect(lessonId) { items = account.loadFeedback(lessonId) }

    Page(lessonTitle(lib, lessonId)) {
        if (items.isEmpty()) {
            Empty("这一课还没有反馈。")
        }
        for (f in items) {
            Card(modifier = Modifier.padding(bottom = 12.dp)) {
                Row(verticalAlignment = Alignment.Top) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(f.createdAt, color = T.muted, style = T.sans(12))
                        Text(f.kind.label, color = T.accent, style = T.serif(12))
                        Text(readable(f), color = T.textColor, style = T.serif(16),
                            modifier = Modifier.padding(top = 4.dp))
                        // A commit line appears only for resolved items that carry a commit. A
                        // resolved item without one shows no extra line.
                        if (f.status == Feedback.Status.resolved && f.commit != null) {
                            Text("已在 ${f.commit} 里放掉",
                                color = T.success, style = T.serif(12),
                                modifier = Modifier.padding(top = 6.dp))
                        }
                        // wontFix items show their resolvedNote instead. Other statuses, and
                        // wontFix items with no note, show neither line.
                        if (f.status == Feedback.Status.wontFix && f.resolvedNote != null) {
                            Text(f.resolvedNote, color = T.muted, style = T.serif(12),
                                modifier = Modifier.padding(top = 6.dp))
                        }
                    }
                    // The check button is offered for every status except resolved, so wontFix
                    // items can still be resolved here.
                    if (f.status != Feedback.Status.resolved) {
                        IconButton(onClick = {
                            scope.launch {
                                // resolveFeedback is awaited before the reload, so the reloaded
                                // list is fetched only after the resolve call has returned. The
                                // reload is keyed by the item's own lessonId.
                                account.resolveFeedback(f.id)
                                items = account.loadFeedback(f.lessonId)
                            }
                        }) {
                            Icon(Icons.Default.Check, contentDescription = "放掉",
                                tint = T.success)
                        }
                    }
                }
                // 来源一行与状态：点一个状态就改
                FeedbackLessonCard(f, scope, account, itemsState).run { Content() }
            }
        }
    }
}

/** 所有还没放掉的反馈，按课分组 */
@Composable
fun FeedbackInboxScreen() {
    val account = LocalAccount.current
    val lib = LocalLib.current
    val nav = LocalNav.current

    // Only starts the load; the rows below are read from account.feedbackSummary, not from a value
    // returned here.
    LaunchedEffect(Unit) { account.loadFeedbackSummary() }
    // Refreshing runs the same summary load as the initial effect.
    Page("反馈箱", onRefresh = { account.loadFeedbackSummary() }) {
        Card(modifier = Modifier.padding(bottom = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .clickable { nav.push(Route.TranscriptEdits) }
                    .padding(vertical = 10.dp)) {
                Text("文字修订", color = T.textColor, style = T.serif(16),
                    modifier = Modifier.weight(1f))
                Icon(Icons.Default.ChevronRight, contentDescription = null, tint = T.muted)
            }
        }

        if (account.feedbackSummary.isEmpty()) {
            Empty("暂时没有待处理的反馈。")
        } else {
            Card {
                for ((i, s) in account.feedbackSummary.withIndex()) {
                    // Keyed on lessonId, so if a row position now holds a different lesson its
                    // title is recomputed instead of reusing the cached one.
                    val title = remember(s.lessonId) { lessonTitle(lib, s.lessonId) }
                    Row(verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .clickable { nav.push(Route.FeedbackLesson(s.lessonId)) }
                            .padding(vertical = 10.dp)) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(title, color = T.textColor, style = T.serif(16))
                            Text("新消息 ${s.open} 条", color = T.muted, style = T.sans(12))
                        }
                        Icon(Icons.Default.ChevronRight, contentDescription = null, tint = T.muted)
                    }
                    // Dividers go only between rows. With three summaries, indices 0 and 1 get one
                    // and index 2 does not.
                    if (i < account.feedbackSummary.size - 1) RowDivider()
                }
            }
            Text("要动手改课时，在 Mac 上跑 python3 scripts/fetch-feedback.py，" +
                "按课导出成 docs/FEEDBACK-INBOX.md 再交给 Claude。",
                color = T.muted, style = T.sans(13),
                modifier = Modifier.padding(top = 12.dp))
        }
    }
}

/** 底部弹出 — 写一条反馈 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeedbackSheet(lessonId: String, lessonTitle: String, onDismiss: () -> Unit) {
    val account = LocalAccount.current
    val scope = rememberCoroutineScope()
    // Form state is created here, above the sheet content, and passed down as MutableState holders
    // so FeedbackSheetContent can both read and write it.
    val kind = remember { mutableStateOf(Feedback.Kind.audio) }
    val body = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val sent = remember { mutableStateOf(false) }

    // 打开就拉自己在这一课写过的反馈
    val mine = account.myFeedback[lessonId].orEmpty()
    // Clearing account.error on open keeps an error left by another screen out of this sheet. The
    // loaded list is read back through account.myFeedback on a later composition, and orEmpty
    // gives an empty list until it arrives.
    LaunchedEffect(lessonId) {
        account.error = null
        account.loadMyFeedback(lessonId)
    }

    // skipPartiallyExpanded makes the sheet open at full height instead of stopping halfway.
    ModalBottomSheet(onDismissRequest = onDismiss,
        sheetState = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = T.cream) {
        // FeedbackSheetContent returns a function that takes the sheet's ColumnScope, and it is
        // invoked right away with this.
        FeedbackSheetContent(lessonTitle, account, mine, onDismiss, scope, lessonId, sending, kind, body, sent)(this)
    }
}

/** FeedbackSheet's earlier body (three kinds, one send-then-close button); FeedbackSheetContent took its place. */
@Composable
private fun FeedbackSheetPlain(lessonId: String, lessonTitle: String, mine: List<Feedback>, onDismiss: () -> Unit) {
    val account = LocalAccount.current
    val scope = rememberCoroutineScope()
    // All form state here is local, so it resets whenever this composable leaves composition.
    var kind by remember { mutableStateOf(Feedback.Kind.audio) }
    var body by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var sent by remember { mutableStateOf(false) }
    Column(modifier = Modifier
        .padding(horizontal = 20.dp)
        .padding(bottom = 24.dp)) {
        Text("反馈", color = T.muted, style = T.sans(12))
        Text(lessonTitle, color = T.textColor, style = T.serif(19),
            modifier = Modifier.padding(top = 2.dp, bottom = 14.dp))

        // 之前这一课写过的
        for (old in mine) {
            // Each earlier item shows at most three lines of text and a two-way status. Every
            // status other than resolved, wontFix included, reads as waiting.
            Row(verticalAlignment = Alignment.Top) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(old.kind.label, color = T.accent, style = T.serif(12))
                    Text(readable(old), color = T.textColor, style = T.serif(15),
                        maxLines = 3)
                    Text(if (old.status == Feedback.Status.resolved) "已处理" else "等着有人来接",
                        color = T.muted, style = T.sans(12))
                }
            }
            // A 0.6dp box filled with the hairline color acts as a divider after every item,
            // including the last.
            Box(modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp)
                .height(0.6f.dp)
                .background(T.hairline))
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(top = 14.dp)) {
            // Only these three kinds are offered, so no other Kind can be chosen in this form.
            for (k in listOf(Feedback.Kind.audio, Feedback.Kind.text, Feedback.Kind.suggest)) {
                Button(onClick = { kind = k },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (kind == k) T.accent else T.cream),
                    border = BorderStroke(1.dp, if (kind == k) T.accent else T.hairline)
                ) { Text(k.label, style = T.serif(12)) }
            }
        }

        TextField(value = body, onValueChange = { body = it },
            placeholder = { Text(placeholder(kind), style = T.serif(15)) },
            colors = TextFieldDefaults.colors(
                focusedContainerColor = T.cream,
                unfocusedContainerColor = T.cream),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp)
                .height(140.dp))

        // The one button sends first and closes afterwards: once sent is true, a tap calls
        // onDismiss instead of sending again. It is enabled only when nothing is sending and
        // either the item was sent or the body has non-blank text.
        Button(onClick = {
            if (sent) onDismiss()
            else scope.launch {
                sending = true
                val f = account.sendFeedback(Feedback(
                    lessonId = lessonId,
                    kind = kind,
                    body = body))
                // sending is set back to false once sendFeedback returns, before the result is
                // checked.
                sending = false
                // A null result leaves sent false and keeps the typed body, so the user can tap
                // again. Any message the account sets shows below the button.
                if (f != null) { sent = true; body = "" }
            }
        }, enabled = !sending && (sent || body.isNotBlank()),
            colors = ButtonDefaults.buttonColors(containerColor = T.accent),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp)) {
            if (sending) CircularProgressIndicator(color = Color.White,
                modifier = Modifier.padding(end = 8.dp))
            Text(if (sent) "已发出 · 关闭"
                 else if (sending) "发送中…" else "发送")
        }
        account.error?.let { Text(it, color = Color(0xFFC42121), style = T.sans(13),
            modifier = Modifier.padding(top = 8.dp)) }
    }
}

/** 对某一句一键上报 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpotReportSheet(lessonId: String, timestamp: Double, segS: Double?,
                    excerpt: String?, tkey: String?,
                    onEdit: (() -> Unit)? = null,
                    onDismiss: () -> Unit) {
    val account = LocalAccount.current
    val lib = LocalLib.current
    val scope = rememberCoroutineScope()
    val context: Context = LocalContext.current
    val note = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // 其他问题或建议：换成这一课的反馈面板
    var writing by remember { mutableStateOf(false) }
    // Once writing is set, this call renders FeedbackSheet for the same lesson and returns early.
    // FeedbackSheet gets the same onDismiss, so dismissing it closes the whole flow rather than
    // returning to the report.
    if (writing) { FeedbackSheet(lessonId, lessonTitle(lib, lessonId), onDismiss); return }

    ModalBottomSheet(onDismissRequest = onDismiss,
        sheetState = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = T.cream) {
        // The report content and the ListRow share the sheet's column, with the row placed below
        // the content.
        SpotReportSheetContent(excerpt, timestamp, onEdit, onDismiss, note, scope, account, lessonId, tkey, segS, context, busy)(this)
        ListRow("其他问题或建议", "写一条这一课的反馈", modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
            onClick = { writing = true }, trailing = feedbackChevron)
    }
}

/** SpotReportSheet's earlier body (one 一键上报 button, always 听不清); SpotReportSheetContent took its place. */
@Composable
private fun SpotReportSheetOneTap(lessonId: String, timestamp: Double, excerpt: String?, onEdit: (() -> Unit)?, onDismiss: () -> Unit) {
    val account = LocalAccount.current
    val lib = LocalLib.current
    val scope = rememberCoroutineScope()
    val context: Context = LocalContext.current
    var note by remember { mutableStateOf("") }
    var sent by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    // As FeedbackSheet does: an error left by another screen is not shown under this button.
    LaunchedEffect(Unit) { account.error = null }
    Column(modifier = Modifier
        .padding(horizontal = 20.dp)
        .padding(bottom = 24.dp)) {
        Text("听力摘录", color = T.muted, style = T.sans(12))
        // The header joins the lesson title, falling back to the id, with the clock text for
        // timestamp.
        Text(lessonTitle(lib, lessonId) + " · " + clock(timestamp),
            color = T.textColor, style = T.serif(17),
            modifier = Modifier.padding(top = 2.dp, bottom = 10.dp))

        // 摘录正文 — 就这一句
        if (excerpt != null) {
            androidx.compose.material3.Card(
                colors = androidx.compose.material3.CardDefaults.cardColors(
                    containerColor = T.cream)) {
                Text(excerpt, color = T.textColor, style = T.serif(17),
                    modifier = Modifier.padding(14.dp))
            }
        }
        // 字写错了：交给文字版的修改
        if (onEdit != null) Button(onClick = onEdit,
            colors = ButtonDefaults.buttonColors(containerColor = T.brown, contentColor = T.cream),
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp), content = feedbackEditButtonLabel)

        // The note is optional. The send button does not depend on it, so an empty note is sent as
        // is.
        Text("这一句没说清楚，或者希望换一种说法？写一句，Dev 会试着换句子。不写也行。",
            color = T.muted, style = T.serif(14),
            modifier = Modifier.padding(top = 10.dp))

        TextField(value = note, onValueChange = { note = it },
            placeholder = { Text("比如：前半句听不清", style = T.serif(15)) },
            colors = TextFieldDefaults.colors(
                focusedContainerColor = T.cream,
                unfocusedContainerColor = T.cream),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .height(100.dp))

        // Same send-then-close pattern: after a successful report, the next tap dismisses the
        // sheet.
        Button(onClick = {
            if (sent) onDismiss()
            else scope.launch {
                sending = true
                // The note may be empty; no end of the span is known here.
                val received = account.spotReportSendWithFallback(
                    lessonId = lessonId,
                    at = timestamp,
                    until = null,
                    excerpt = excerpt,
                    note = note,
                    device = deviceInfoLine(context))
                // sent follows whether spotReportSendWithFallback returned a value. On null the
                // label stays 一键上报, and since only sending disables the button, another tap
                // retries.
                sent = received != null
                sending = false
            }
        }, enabled = !sending,
            colors = ButtonDefaults.buttonColors(containerColor = T.accent),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp)) {
            Text(if (sent) "收到了 · 关闭" else "一键上报")
        }

        account.error?.let { Text(it, color = Color(0xFFC42121), style = T.sans(13),
            modifier = Modifier.padding(top = 8.dp)) }
    }
}

/**
 * Lists recent transcript edits and lets any edit that is not yet applied be dropped; the list is
 * replaced by a fresh fetch after each drop or refresh.
 */
@Composable
fun TranscriptEditsScreen() {
    val account = LocalAccount.current
    val lib = LocalLib.current
    val scope = rememberCoroutineScope()
    // null means not loaded yet, which is different from an empty list. That way the empty message
    // shows only after a load has returned no edits.
    val itemsState = remember { mutableStateOf<List<TranscriptEdit>?>(null) }
    var items by itemsState

    LaunchedEffect(Unit) { items = account.recentTranscriptEdits() }
    Page("文字修订", onRefresh = { items = account.recentTranscriptEdits() }) {
        // The comparison with true also keeps the message hidden while items is still null.
        if (items?.isEmpty() == true) Empty("还没有人改过文字版。")
        for (e in items ?: emptyList()) {
            Card(modifier = Modifier.padding(bottom = 12.dp)) {
                Row(verticalAlignment = Alignment.Top) {
                    Column(modifier = Modifier.weight(1f)) {
                        // 课名 · 时间、听到的、改成的、作者一行、改回这版（或 已改回）
                        TranscriptEditCardContent(lib, e, scope, account, itemsState)(this)
                        // The applied line needs both the applied status and a commit; without a
                        // commit nothing extra is shown.
                        if (e.status == TranscriptEdit.Status.applied && e.commit != null) {
                            Text("已在 " + e.commit + " 里写进去", color = T.success,
                                style = T.serif(12), modifier = Modifier.padding(top = 6.dp))
                        }
                    }
                    // Only edits that are not applied get the close button. The delete is awaited
                    // before the list is fetched again.
                    if (e.status != TranscriptEdit.Status.applied) {
                        IconButton(onClick = {
                            scope.launch {
                                account.deleteTranscriptEdit(e.id)
                                items = account.recentTranscriptEdits()
                            }
                        }) { Icon(Icons.Default.Close,
                            contentDescription = "放掉", tint = T.muted) }
                    }
                }
            }
        }
        // Any account error is shown at the bottom of the page, after all cards.
        account.error?.let { Text(it, color = Color.Red, style = T.sans(13)) }
    }
}

/** The 文字修订 card's earlier lines (title, date, heard text, body); TranscriptEditCardContent took their place. */
@Composable
private fun TranscriptEditLines(lib: Library, e: TranscriptEdit) {
    // Keyed on lessonId so the cached title follows the edit's lesson.
    val title = remember(e.lessonId) { lessonTitle(lib, e.lessonId) }
    Text(title, color = T.accent, style = T.serif(13))
    Text(e.createdAt, color = T.muted, style = T.sans(12))
    Text(clock(e.s) + " · 听到的是 " + e.was, color = T.muted,
        style = T.serif(13), modifier = Modifier.padding(top = 6.dp))
    Text("正文：" + e.body, color = T.textColor,
        style = T.serif(16), modifier = Modifier.padding(top = 4.dp))
}

// MARK: - 小件

/** 左边画一条 3dp 宽的色条 */
internal fun Modifier.drawBehindBar(color: Color): Modifier = this.then(
    Modifier.drawBehind { drawRect(color, size = Size(3.dp.toPx(), size.height)) }
)

/**
 * Falls back to the raw lessonId when the library has no entry for it, so an id it does not know
 * still shows as text.
 */
internal fun lessonTitle(lib: Library, lessonId: String): String =
    lib.ref(lessonId)?.let { fullTitle(it.book, it.lesson) } ?: lessonId

/**
 * Each of the three offered kinds gets its own prompt; any other kind gets the generic one.
 */
internal fun placeholder(kind: Feedback.Kind): String = when (kind) {
    Feedback.Kind.audio   -> "哪里听着不对？有时间点最好，比如「12:30 有爆音」"
    Feedback.Kind.text    -> "哪里的字写错了？"
    Feedback.Kind.suggest -> "这一课可以怎么改得更好？"
    else                  -> "说说看"
}

/** 反馈的一行展示 — 有 fix 就给时间点和改法，没 fix 的直接给 body */
internal fun readable(f: Feedback): String {
    // Copying the field to a local lets the null check smart-cast it. A fix whose was is A and
    // whose should is B renders as the clock text followed by 「A」→「B」. Without a fix, the plain
    // body is returned.
    val fix = f.fix
    if (fix != null) {
        return clock(fix.s) + "「" + fix.was + "」→「" + fix.should + "」"
    }
    return f.body
}

/** 随报错发出的设备一行：机型、系统、App 版本 */
private fun deviceInfoLine(ctx: Context): String = "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE} · " +
    (runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull() ?: "?")
