/*
 * Shows a feedback status as a single text element holding the status's own label, styled with
 * T.sans(13).
 */
package app.elvarix.tingdao.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.elvarix.tingdao.model.Account

@Suppress("ClassName", "FunctionName", "LocalVariableName", "UNCHECKED_CAST", "UnusedParameter", "UNUSED_ANONYMOUS_PARAMETER")
internal class FeedbackStatusLabel(private val status: Account.Feedback.Status) {
  @Composable
  operator fun invoke() {
    Text(status.label, style = T.sans(13))
  }
}
