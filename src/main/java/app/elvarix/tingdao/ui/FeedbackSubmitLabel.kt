/*
 * Draws the submit label in bold brown, faded to 40% opacity while busy is set or the text is
 * empty or only whitespace.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

internal class FeedbackSubmitLabel(
    private val busy: MutableState<Boolean>,
    private val text: MutableState<String>,
) {
    @Composable
    fun RowScope.Content() {
        Text("提交", color = T.brown.copy(alpha = if (busy.value || text.value.isBlank()) 0.4f else 1f), style = T.sans(17, FontWeight.Bold))
    }
}
