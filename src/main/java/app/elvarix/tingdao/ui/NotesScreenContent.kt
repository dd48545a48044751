/*
 * Lists the stored notes grouped by lesson and lets the user open one note in a dialog to delete
 * it, share it along with its lesson, or close it. The selected note is held in one remembered
 * state. Rows set that state, and every dialog action and dismissal clears it, so the dialog
 * closes after any choice.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.elvarix.tingdao.model.Library
import app.elvarix.tingdao.model.Note
import app.elvarix.tingdao.model.Player
import app.elvarix.tingdao.model.Store
import app.elvarix.tingdao.model.clock
import app.elvarix.tingdao.model.fullTitle

/** 我的笔记：按课分组；点开一条弹出对话框 */
internal class NotesScreenContent(
    private val store: Store,
    private val lib: Library,
    private val player: Player,
) {
    @Composable
    fun ColumnScope.Content() {
        val byLesson = store.notes.groupBy { it.lessonId }
        // Groups are sorted by lesson id, largest first. Notes inside a group keep the order they
        // have in store.notes.
        val groups = byLesson.entries.sortedByDescending { it.key }
        // With no notes only the hint shows, because the loop below draws nothing.
        if (groups.isEmpty()) {
            Empty("在播放页点「记一句」，会自动带上时间点", Modifier.padding(top = 80.dp))
        }
        val sharing = remember { mutableStateOf<Note?>(null) }
        groups.forEach { (lessonId, notes) ->
            val ref = lib.ref(lessonId)
            // A lesson id the library cannot resolve still gets a section with a fallback title,
            // so its notes stay visible.
            SectionTitle(ref?.let { "${fullTitle(it.book, it.lesson)} · ${it.lesson.teacherName}" } ?: "已下架的课")
            Card {
                notes.forEachIndexed { i, note ->
                    if (i > 0) RowDivider()
                    ListRow(
                        title = note.text, subtitle = clock(note.time), trailing = { Text("分享 ›", color = T.muted, style = T.sans(15)) },
                        onClick = { sharing.value = note },
                    )
                }
            }
        }
        // 选中一条笔记时弹出对话框
        val shared = sharing.value
        // Tapping outside the dialog clears the selection, which hides the dialog on the next
        // recomposition.
        if (shared != null) AlertDialog(
            onDismissRequest = { sharing.value = null },
            containerColor = T.surface,
            title = {},
            text = { NotesText(shared) },
            confirmButton = { NotesConfirm(store, shared, sharing) },
            dismissButton = { NotesDismiss(sharing) },
        )
    }
}

// 对话框：笔记全文；删除、分享（连同它那一课，用系统的分享面板）、关闭
@Composable
private fun NotesText(note: Note) {
    Text(note.text, color = T.ink, style = T.serif(17, FontWeight.Normal))
}

@Composable
private fun NotesConfirm(store: Store, note: Note, sharing: MutableState<Note?>) {
    val ctx = LocalContext.current; val lib = LocalLib.current; val player = LocalPlayer.current
    // Delete removes the note by its id and then clears the selection.
    TextButton(onClick = { store.deleteNote(note.id); sharing.value = null }) { Text("删除", color = Danger) }
    // The selection is cleared before sharing. When the lesson resolves, its share text follows
    // the note text after a blank line. Otherwise only the note text is shared.
    TextButton(onClick = {
        sharing.value = null
        shareText(ctx, listOfNotNull(note.text, lib.ref(note.lessonId)?.let { lessonShareText(lib, it.lesson, player) }).joinToString("\n\n"))
    }) { Text("分享", color = T.brown) }
}

@Composable
private fun NotesDismiss(sharing: MutableState<Note?>) {
    TextButton(onClick = { sharing.value = null }) { Text("关闭", color = T.brown) }
}
