package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class SpeakerListRowContent(
    private val sp: String,
    private val nav: Nav,
) {
    @Composable
    fun ColumnScope.Content() {
        // remember keyed on nav and sp reuses the click lambda across recompositions and rebuilds
        // it only when either changes.
        ListRow("${spName(sp)} 的全部课程", "他讲过的书卷和全部课程", onClick = remember(nav, sp) { { nav.push(Route.Speaker(sp)) } }, leading = { SpeakerMarkContent(sp).Content() }, trailing = { Chevron() })
    }
}
