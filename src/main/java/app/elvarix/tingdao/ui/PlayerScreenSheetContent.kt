/*
 * Shows a panel for writing a note tied to the playback position `noteAt`. The panel has a header
 * row with cancel and save buttons, a text box bound to `noteText`, and a footer line. The caller
 * owns all state and passes it in as state holders, so the sheet only reads and writes them.
 * Typing updates `noteText`. Cancel and save both set `noting` to false, but save first passes the
 * lesson id, `noteAt` and the text to `store.addNote`. The sheet never clears `noteText` or
 * changes `noteAt`.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.Store
import app.elvarix.tingdao.model.clock

// Bottom-sheet content for writing a note at the current playback position.
@Composable
internal fun ColumnScope.PlayerScreenSheetContent(
    store: Store,
    lesson: Lesson,
    noting: MutableState<Boolean>,
    noteAt: MutableDoubleState,
    noteText: MutableState<String>
) {
    // `remember` keeps one FocusRequester across recompositions, so it stays attached to the
    // field's `focusRequester` modifier.
    val focus = remember { FocusRequester() }
    // Keyed on Unit, this runs once when the content enters composition, not on each keystroke, so
    // the field takes focus as the sheet opens.
    LaunchedEffect(Unit) { focus.requestFocus() }
    Column(
        modifier = Modifier
            .padding(horizontal = 20.dp)
            .padding(bottom = 24.dp)
            .imePadding(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // Cancel only hides the sheet; it leaves `noteText` untouched, so the draft stays in
            // the caller's state.
            TextButton(onClick = { noting.value = false }) {
                Text("取消", color = T.muted, style = T.sans(15))
            }

            // `weight(1f)` gives the title all the width left between the two buttons, so the
            // centring happens within that space.
            Text(
                "记一句 · ${clock(noteAt.doubleValue)}",
                style = T.sans(17, FontWeight.SemiBold),
                color = T.ink,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f)
            )

            // The note is stored before `noting` is set to false. The button is disabled for blank
            // text (empty or whitespace only), so `addNote` is never reached from here with blank
            // text. The text is passed untrimmed.
            TextButton(onClick = {
                store.addNote(lesson.id, noteAt.doubleValue, noteText.value)
                noting.value = false
            }, enabled = noteText.value.isNotBlank()) {
                // The colour uses the same `isBlank` test as `enabled`, so input such as "  "
                // shows the faint colour and cannot be saved.
                Text(
                    "保存",
                    color = if (noteText.value.isBlank()) T.faint else T.brown,
                    style = T.sans(15, FontWeight.SemiBold)
                )
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 110.dp)
                .background(T.surface, RoundedCornerShape(12.dp))
                .border(1.dp, T.line, RoundedCornerShape(12.dp))
                .padding(12.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The placeholder appears only for an empty string, not for whitespace. It sits
            // beneath the field in the Box because both align TopStart.
            if (noteText.value.isEmpty()) {
                Text("说一句或写一句", style = T.sans(17, FontWeight.Normal), color = T.muted)
            }
            // The field keeps no text of its own: each edit goes through `onValueChange` into
            // `noteText`, and the field redisplays that value.
            BasicTextField(
                value = noteText.value,
                onValueChange = { noteText.value = it },
                textStyle = T.sans(17, FontWeight.Normal).copy(color = T.ink),
                cursorBrush = SolidColor(T.brown),
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focus)
            )
        }

        // Reads the same `noteAt` state as the header, so both show the same formatted position.
        Text(
            "▶︎ 以后从 ${clock(noteAt.doubleValue)} 开始播放 · 🎙 可用键盘语音输入 · 音频不暂停",
            style = T.sans(13),
            color = T.muted
        )
    }
}
