/*
 * Lists the given feedback entries as rows, with a divider before every row but the first, each
 * showing readable text, date, kind and a status badge.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.elvarix.tingdao.model.Account

internal class FeedbackSheetMineList(private val mine: List<Account.Feedback>) {
    @Composable
    fun ColumnScope.Content() {
        mine.withIndex().forEach { (index, feedback) ->
            if (index > 0) RowDivider()
            ListRow(readable(feedback), "${feedback.createdAt} · ${feedback.kind.label}", badge = feedback.status.label)
        }
    }
}
