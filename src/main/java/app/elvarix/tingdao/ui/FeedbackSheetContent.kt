/*
 * Builds the body of the feedback bottom sheet as a ColumnScope lambda. It has a header row with
 * cancel and send, the lesson title, chips for the manually selectable feedback kinds, a text box
 * capped at 500 characters with a placeholder that depends on the kind, status lines, and the
 * user's earlier feedback. All editable state (busy, selectedKind, text, done) is a MutableState
 * owned by the caller. That keeps it across recompositions and lets sendFeedbackSheet, which gets
 * the same holders, update what this sheet shows.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.elvarix.tingdao.model.Account

import kotlinx.coroutines.launch

/**
 * 报错 / 建议弹窗的内容：选反馈种类 + 引导文案 + ≤500 字，
 * 下面列出自己提过的反馈。
 */
fun FeedbackSheetContent(
    lessonTitle: String,
    account: app.elvarix.tingdao.model.Account,
    mine: List<app.elvarix.tingdao.model.Account.Feedback>,
    onDismiss: () -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    lessonId: String,
    busy: MutableState<Boolean>,
    selectedKind: MutableState<app.elvarix.tingdao.model.Account.Feedback.Kind>,
    text: MutableState<String>,
    done: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    Column(
        Modifier.padding(horizontal = 20.dp).padding(bottom = 24.dp).imePadding(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The title takes all width left between the two buttons and centers its text within that
        // slot.
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onDismiss, content = feedbackCancelLabel)
            Text(
                "报错 / 建议",
                modifier = Modifier.weight(1f),
                color = T.ink,
                textAlign = TextAlign.Center,
                style = T.sans(17, FontWeight.SemiBold),
            )
            // Send is enabled only when no send is running and the text has a non-whitespace
            // character, so "   " keeps it disabled.
            TextButton(
                onClick = {
                    busy.value = true
                    scope.launch {
                        sendFeedbackSheet(
                            account, lessonId, selectedKind, text,
                            busy, done,
                        )
                    }
                },
                enabled = !busy.value && text.value.isNotBlank(),
            ) {
                // While busy, a 16dp spinner takes the place of the label.
                if (busy.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                        color = T.brown,
                    )
                } else {
                    Text("发送", color = T.brown, style = T.sans(17, FontWeight.SemiBold))
                }
            }
        }
        Text(lessonTitle, color = T.brown, style = T.sans(17, FontWeight.Medium))

        // 可手动选的反馈种类
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only the kinds in Kind.manual are offered, and selection is single-choice by
            // equality with selectedKind.
            Account.Feedback.Kind.manual.forEach { kind ->
                FilterChip(
                    selected = selectedKind.value == kind,
                    onClick = { selectedKind.value = kind },
                    label = { FeedbackKindLabel(kind).Content() },
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = T.surface,
                        labelColor = T.muted,
                        selectedContainerColor = T.soft,
                        selectedLabelColor = T.brown,
                    ),
                )
            }
        }

        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 110.dp)
                .background(T.surface, RoundedCornerShape(12.dp))
                .border(1.dp, T.line, RoundedCornerShape(12.dp))
                .padding(12.dp),
        ) {
            // BasicTextField has no built-in placeholder, so the hint is drawn underneath it in
            // the Box only while the text is empty, and it follows the selected kind.
            if (text.value.isEmpty()) {
                Text(placeholder(selectedKind.value), color = T.muted, style = T.sans(17, FontWeight.Normal))
            }
            // An edit that would go past 500 characters is dropped entirely, not truncated:
            // pasting 600 characters into an empty field leaves it empty.
            BasicTextField(
                value = text.value,
                onValueChange = { if (it.length <= 500) text.value = it },
                textStyle = T.sans(17, FontWeight.Normal).copy(color = T.ink),
                cursorBrush = SolidColor(T.brown),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The count is String.length, so each Chinese character counts 1 toward 500. The per-day
        // limit is only stated here, not checked.
        Text("${text.value.length} / 500 · 同一课每天最多 3 条", color = T.muted, style = T.sans(13))
        // Any non-null error on the account is shown here, whatever call set it.
        account.error?.let { Text(it, color = T.brown, style = T.sans(13)) }
        // The thanks line stays visible as long as done is true; nothing in this sheet resets it.
        if (done.value) Text("收到了，谢谢！我会看的。", color = T.brown, style = T.sans(13, FontWeight.Medium))

        // The history section is left out entirely when the user has no earlier feedback.
        if (mine.isNotEmpty()) {
            SectionTitle("我提过的")
            Card {
                with(FeedbackSheetMineList(mine)) { Content() }
            }
        }
    }
}
