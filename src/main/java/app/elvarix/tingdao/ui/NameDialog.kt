/*
 * Shows a dialog where the user picks or types a display name and saves it through the account
 * taken from LocalAccount. When the dialog opens, a coroutine fills the candidate chips. Tapping a
 * chip copies it into the draft, and the text field edits that same draft, so both inputs share
 * one state. The dice chip fetches a new batch, and confirm launches setNick, closing the dialog
 * only when that call reports success. The first flag switches the title and dismiss label, and
 * decides whether the current nick is placed among the candidates.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

/** 名字选择弹窗：首次帮用户挑个名字（可换一组/自写），之后也能随时改。 */
@Composable
fun NameDialog(first: Boolean, onDismiss: () -> Unit) {
    val account = LocalAccount.current
    val scope = rememberCoroutineScope()
    // The list starts empty, so only the dice chip shows until the effect below fills it in.
    var list by remember { mutableStateOf<List<String>>(emptyList()) }
    // The draft starts as the current nick, so an existing name is prefilled and its chip is
    // highlighted if it appears in the list.
    var draft by remember { mutableStateOf(account.nick) }
    // While setNick runs, busy makes confirm taps return early and switches the button label.
    var busy by remember { mutableStateOf(false) }

    // Keyed on Unit, this runs once each time the dialog enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // When first is true, distinct drops a duplicate of the nick and take(6) caps the list.
        // For example, nick A with picks [B,C,D,E,F,G] gives [A,B,C,D,E,F], so G is lost.
        val picked = account.pickNames(6)
        // 首次起名且已有昵称时，把当前昵称顶到候选首位
        list = if (first && account.nick.isNotEmpty()) {
            (listOf(account.nick) + picked).distinct().take(6)
        } else picked
    }

    // Back presses and outside taps call onDismiss without saving, the same as the dismiss button.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = T.surface,
        title = {
            Text(
                if (first) "选个名字" else "改名字",
                color = T.ink, style = T.sans(17, FontWeight.SemiBold)
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "这个名字会显示在首页「听友动态」、分享图和修订署名里。点一个，或自己写。",
                    color = T.muted, style = T.sans(13)
                )
                // 候选 chips
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    list.forEach { n ->
                        val sel = n == draft
                        Box(
                            Modifier
                                .height(36.dp)
                                .background(if (sel) T.brown else T.surface, CircleShape)
                                .border(1.dp, if (sel) T.brown else T.line, CircleShape)
                                .clickable { draft = n }
                                .padding(horizontal = 14.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                n,
                                color = if (sel) T.cream else T.ink,
                                style = T.sans(15)
                            )
                        }
                    }
                    // 换一组
                    Box(
                        Modifier
                            .height(36.dp)
                            .background(T.soft, CircleShape)
                            .clickable { scope.launch { list = account.pickNames(6, list) } }
                            .padding(horizontal = 14.dp),
                        contentAlignment = Alignment.Center
                    ) { Text("🎲 换一组", color = T.ink, style = T.sans(15)) }
                }
                // The take(16) limit counts Char units, so a 20-character paste keeps only its
                // first 16.
                BasicTextField(
                    value = draft,
                    onValueChange = { draft = it.take(16) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(T.soft, RoundedCornerShape(12.dp))
                        .padding(12.dp),
                    singleLine = true,
                    textStyle = TextStyle(color = T.ink, fontSize = T.sans(16).fontSize),
                    cursorBrush = SolidColor(T.brown),
                    decorationBox = { inner ->
                        Box {
                            // The placeholder is drawn before inner(), so the text field and
                            // cursor render on top of it.
                            if (draft.isEmpty()) {
                                Text("自己起一个", color = T.muted, style = T.sans(16))
                            }
                            inner()
                        }
                    }
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (busy || draft.isBlank()) return@TextButton
                    busy = true
                    scope.launch {
                        // The draft is sent as typed. Only blank drafts are refused by the check
                        // above.
                        val ok = account.setNick(draft)
                        // busy is cleared before ok is checked. On failure the dialog stays open
                        // with the button usable again.
                        busy = false
                        if (ok) onDismiss()
                    }
                }
            ) { Text(if (busy) "保存中…" else "确定", color = T.brown) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // This button calls onDismiss without saving, so the draft is discarded.
                Text(if (first) "以后再说" else "取消", color = T.muted)
            }
        }
    )
}
