/*
 * Draws one row per group in the account's feedback summary, titled by the lesson's title from the
 * library, with the group's total count as meta and its open count as eyebrow. Tapping a row
 * pushes that lesson's feedback route onto nav.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.elvarix.tingdao.model.Account
import app.elvarix.tingdao.model.Library

/** Card content listing, per lesson, how much feedback there is and how much is still open. */
internal class FeedbackInboxAccountGroups(
  private val account: Account, private val library: Library, private val nav: Nav
) {
  @Composable
  operator fun invoke(card: ColumnScope) {
    account.feedbackSummary.forEachIndexed { index, group: Account.FeedbackGroup ->
      if (index > 0) {
        RowDivider()
      }
      val title = lessonTitle(library, group.lessonId)
      val meta = "共 ${group.total} 条"
      val eyebrow = "${group.open} 条待处理"
      val onClick: () -> Unit = {
        nav.push(Route.FeedbackLesson(group.lessonId))
      }
      ListRow(title, meta, false, eyebrow, Modifier, false, onClick, {}, { Text("›") })
    }
  }
}
