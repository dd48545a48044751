/*
 * Renders a feedback kind's label as plain text in T's 13-size sans style.
 */
package app.elvarix.tingdao.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.elvarix.tingdao.model.Account

internal class FeedbackKindLabel(private val kind: Account.Feedback.Kind) {
    @Composable
    fun Content() {
        Text(kind.label, style = T.sans(13))
    }
}
