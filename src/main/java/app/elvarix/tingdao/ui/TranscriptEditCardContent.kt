/*
 * Renders one transcript edit as a card and lets the user revert it. The card shows a header, the
 * previous text, the edited text and a metadata line, all taken from the edit. Reverting runs in
 * the given coroutine scope. After a successful revert it replaces the shared items list, which
 * the caller owns, and reloads the lesson's edits.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.elvarix.tingdao.model.Account
import app.elvarix.tingdao.model.Library
import app.elvarix.tingdao.model.Transcripts
import app.elvarix.tingdao.model.clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TranscriptEditCardContent(
    private val lib: Library,
    private val edit: Account.TranscriptEdit,
    private val scope: CoroutineScope,
    private val account: Account,
    private val items: MutableState<List<Account.TranscriptEdit>?>
) {
    @Composable
    operator fun invoke(
        @Suppress("unused", "UNUSED_PARAMETER") cardScope: ColumnScope
    ) {
        Column(
            modifier = Modifier.padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "${lessonTitle(lib, edit.lessonId)} · ${clock(edit.s)}",
                color = T.brown, style = T.sans(14, FontWeight.Medium)
            )
            // The previous text comes first, then the edited body, which turns muted once
            // reverted.
            Text(edit.was, color = T.muted, style = T.serif(16, FontWeight.Normal))
            Text(
                edit.body,
                color = if (edit.reverted) T.muted else T.ink,
                style = T.serif(16, FontWeight.Normal)
            )
            // A null app shows "?" and a null email shows a fixed label, so the line never prints
            // "null".
            Text(
                "${edit.by} · v${edit.version} · ${edit.createdAt} · ${edit.app ?: "?"} · ${edit.email ?: "(已删号)"}",
                color = T.muted,
                style = T.sans(12)
            )
            // A reverted edit shows a fixed label instead of the button, so this card offers no
            // second revert.
            if (edit.reverted) {
                Text("已改回", color = T.muted, style = T.sans(13, FontWeight.Medium))
            } else {
                // The click lambda is remembered under these keys, so it is rebuilt only when one
                // of them changes.
                TextButton(onClick = remember(
                    scope,
                    account,
                    edit,
                    lib
                ) {
                    {
                        scope.launch {
                            // Only refresh the list and the lesson's edits once the revert succeeded
                            if (!account.revertTranscriptEdit(edit.id)) return@launch
                            items.value = account.recentTranscriptEdits()
                            // If lib.ref finds no lesson for the id, the list is still refreshed
                            // but no edits are reloaded.
                            lib.ref(edit.lessonId)?.let {
                                Transcripts.loadEdits(
                                    it.lesson,
                                    account
                                )
                            }
                        }
                    }
                }, contentPadding = PaddingValues(0.dp)) { Text("改回这版") }
            }
        }
    }
}
