package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Card content with a row that opens the transcript edits screen. */
internal class FeedbackInboxCardNav(private val nav: Nav) {
  @Composable
  operator fun invoke(card: ColumnScope) {
    val onClick: () -> Unit = {
      nav.push(Route.TranscriptEdits)
    }
    ListRow("文字修订", "大家改过的文字版，可以改回来", false, null, Modifier, false, onClick, {}, { Text("›") })
  }
}
