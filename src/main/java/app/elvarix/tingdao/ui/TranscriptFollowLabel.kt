/*
 * Renders a row label showing whether follow mode is on; it reads the passed state on each
 * recomposition but never changes it.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.TranscriptFollowLabel(follow: MutableState<Boolean>) {
    val text = if (follow.value) "跟读：开" else "跟读：关"
    val style = T.sans(15)
    Text(
        text = text,
        color = T.brown,
        style = style
    )
}
