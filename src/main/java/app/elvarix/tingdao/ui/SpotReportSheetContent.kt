/*
 * Renders the body of a bottom sheet for reporting a problem at a playback position. It shows a
 * header with a cancel button and the formatted time, then the quoted text or a fallback line, an
 * optional edit button, a one-line note field and a grid of report-type buttons. All inputs come
 * through the constructor, and the note text and busy flag are MutableState holders owned by the
 * caller. Tapping a type sets the busy flag and launches sendSpotReport on the given scope, so one
 * tap submits with no separate confirm step.
 */
package app.elvarix.tingdao.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.elvarix.tingdao.model.Account
import app.elvarix.tingdao.model.clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/* 点位报错底部面板的内容：引文、可选补充说明、按类型一键提交 */

internal class SpotReportSheetContent(
    private val quote: String?,
    private val at: Double,
    private val onEdit: (() -> Unit)?,
    private val onDismiss: () -> Unit,
    private val noteState: MutableState<String>,
    private val scope: CoroutineScope,
    private val account: Account,
    private val lessonId: String,
    private val tkey: String?,
    private val segS: Double?,
    private val ctx: Context,
    private val busyState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(sheetScope: ColumnScope) {
        // imePadding keeps the note field and buttons above the on-screen keyboard while the user
        // types.
        Column(
            Modifier
                .padding(horizontal = 20.dp).padding(bottom = 24.dp)
                .imePadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onDismiss) { Text("取消", color = T.muted) }
                Text("报错 · ${clock(at)}", color = T.ink,
                    style = T.sans(17, FontWeight.SemiBold),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f))
                Spacer(Modifier.width(64.dp))  // 与左侧按钮等宽，使标题真正居中
            }
            // A null or whitespace-only quote falls back to a line naming the playback time, so
            // the sheet always shows what is being reported.
            if (!quote.isNullOrBlank()) {
                // Long quotes are clipped to four lines with an ellipsis, and only the right
                // corners are rounded, leaving the left edge square.
                Text(
                    quote, style = T.serif(15), color = T.ink,
                    maxLines = 4, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth()
                        .background(T.soft, RoundedCornerShape(topStart = 0.dp, topEnd = 10.dp, bottomEnd = 10.dp, bottomStart = 0.dp))
                        .drawBehindBar(T.brown)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                )
            } else {
                Text("播放到 ${clock(at)} 的地方", color = T.muted, style = T.sans(15))
            }
            // The edit button appears only when the caller supplies onEdit; without it, the prompt
            // line below is left out too.
            if (onEdit != null) {
                Button(onClick = onEdit,
                    colors = ButtonDefaults.buttonColors(containerColor = T.brown, contentColor = T.cream),
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                    Text("编辑这段译文", style = T.sans(16, FontWeight.SemiBold))
                }
                Text("要重新生成的问题，点类型交给我们：", color = T.muted, style = T.sans(13))
            }
            Box(
                Modifier.fillMaxWidth()
                    .background(T.surface, RoundedCornerShape(12.dp))
                    .border(1.dp, T.line, RoundedCornerShape(12.dp))
                    .padding(14.dp),
            ) {
                // Box stacks its children, so this placeholder sits under the text field and
                // disappears once the note holds any character, even a space.
                if (noteState.value.isEmpty()) {
                    Text("补一句（可不填）", color = T.muted, style = T.sans(17))
                }
                // An edit that would make the note longer than 500 characters is ignored whole, so
                // a long paste leaves the previous text unchanged rather than being cut to fit.
                BasicTextField(
                    value = noteState.value, onValueChange = { if (it.length <= 500) noteState.value = it },
                    textStyle = T.sans(17).copy(color = T.ink),
                    cursorBrush = SolidColor(T.brown),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Kinds are laid out three per row; for example, five kinds give rows of three and
            // two.
            Account.Feedback.Kind.spot.chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    row.forEach { kind ->
                        Box(
                            modifier = Modifier.weight(1f).height(48.dp)
                                .background(T.soft, RoundedCornerShape(12.dp))
                                .clickable(enabled = !busyState.value) {
                                    // The flag is set before launching, so every type box is
                                    // disabled on the next recomposition and a quick double tap
                                    // cannot start a second report. Nothing in this file sets it
                                    // back to false; busyState goes to sendSpotReport along with
                                    // onDismiss.
                                    busyState.value = true
                                    // A null quote is sent as an empty string, and the note goes
                                    // as its state holder rather than a copy of its current text.
                                    scope.launch { sendSpotReport(
                                        account, lessonId, kind, noteState, at, tkey, segS,
                                        quote.orEmpty(), ctx, onDismiss, busyState,
                                    ) }
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(kind.label, style = T.sans(16, FontWeight.SemiBold), color = T.ink)
                        }
                    }
                    // Pads a short last row with weighted spacers so its boxes keep the same
                    // one-third width; with two kinds left, one spacer is added.
                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
            Text("点一个类型就提交，不用登录，音频不暂停；要补一句先在上面写好再点",
                color = T.muted, style = T.sans(13))
        }
    }
}
