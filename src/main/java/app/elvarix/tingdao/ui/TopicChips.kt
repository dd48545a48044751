/*
 * Draws one pill-shaped chip per topic, showing the topic and its hit count. Tapping a chip
 * records a hit for that topic on the account and then writes the topic into the shared query
 * state. The account and the query state are both passed in, so this class owns neither.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.elvarix.tingdao.model.Account

/** 话题标签行。topics = (话题, 命中数)。 */
internal class TopicChips(
    private val topics: List<Pair<String, Int>>,
    private val account: Account,
    private val queryState: MutableState<String>,
) {
    @Composable
    fun FlowRowScope.Content() {
        // Chips follow the list order. A topic string that appears twice gives two chips that act
        // the same way.
        topics.forEach { (t, count) ->
            Row(
                Modifier
                    .height(36.dp)
                    .background(T.surface, CircleShape)
                    .border(1.dp, T.line, CircleShape)
                    .clickable(onClick = remember(account, t, queryState) {
                        {
                            // Keying remember on account, t and queryState rebuilds this lambda
                            // whenever one changes, so a chip never acts on a stale topic. The hit
                            // is recorded before the query changes.
                            account.hitTopic(t)
                            // The query is replaced, not appended to. A query of "abc" becomes
                            // exactly the tapped topic.
                            queryState.value = t
                        }
                    })
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The topic and its count sit side by side, vertically centred in the 36 dp chip.
                Text(t, color = T.ink, style = T.sans(15))
                // 数量用灰字
                Text("$count ", color = T.muted, style = T.sans(15))
            }
        }
    }
}
