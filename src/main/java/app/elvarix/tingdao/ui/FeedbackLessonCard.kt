/*
 * Draws one feedback entry as a column: either the correction it carries or its free-text body,
 * then a metadata line and one filter chip per status. Tapping a chip calls updateStatus, which
 * first rewrites the matching entry in the shared list state so the screen changes at once, then
 * launches the save on the given scope.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.elvarix.tingdao.model.Account
import app.elvarix.tingdao.model.clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FeedbackLessonCard(
    private val feedback: Account.Feedback,
    private val scope: CoroutineScope,
    private val account: Account,
    private val state: MutableState<List<Account.Feedback>>,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            // When fix is null the elvis branch shows the body instead; otherwise fix.s goes
            // through clock, with fix.was shown muted above fix.should in ink.
            feedback.fix?.let { fix ->
                Text(clock(fix.s), color = T.muted, style = T.sans(13))
                Text(fix.was, color = T.muted, style = T.serif(17, FontWeight.Normal))
                Text(fix.should, color = T.ink, style = T.serif(17, FontWeight.Normal))
            } ?: Text(feedback.body, color = T.ink, style = T.serif(17, FontWeight.Normal))
            // A missing app shows "?" and a missing email shows the 已删号 marker; the fields are
            // joined with middle dots after the id, which is prefixed by #.
            Text(
                "#${feedback.id} · ${feedback.kind.label} · ${feedback.createdAt} · ${feedback.app ?: "?"} · ${feedback.email ?: "(已删号)"}",
                color = T.muted,
                style = T.sans(12),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // A chip is selected when its status equals feedback.status; the click lambda is
                // remembered with feedback, status, scope and account as keys, so it is rebuilt
                // only when one of those changes.
                Account.Feedback.Status.entries.forEach { status ->
                    FilterChip(feedback.status == status, remember(feedback, status, scope, account) { { updateStatus(scope, state, feedback, status, account) } }, { FeedbackStatusLabel(status)() }, colors = FilterChipDefaults.filterChipColors(containerColor = T.surface, labelColor = T.muted, selectedContainerColor = T.soft, selectedLabelColor = T.brown))
                }
            }
        }
    }

    companion object {
        private fun updateStatus(scope: CoroutineScope, state: MutableState<List<Account.Feedback>>, feedback: Account.Feedback, status: Account.Feedback.Status, account: Account) {
            // Entries are matched by id, so every entry with that id gets the new status; the list
            // is replaced rather than changed in place, which lets Compose see the new value.
            state.value = state.value.map { if (it.id == feedback.id) it.copy(status = status) else it }
            // The save starts only after the local update, and its result is not read here, so the
            // chip stays on the chosen status whatever the save does.
            scope.launch { FeedbackStatusSaver(account, feedback, status)(this) }
        }
    }
}
