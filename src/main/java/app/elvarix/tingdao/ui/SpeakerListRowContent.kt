package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class SpeakerListRowContent(
    private val speaker: String,
    private val nav: Nav,
) {
    @Composable
    fun ColumnScope.Content() {
        // remember keyed on nav and speaker reuses the click lambda across recompositions and rebuilds
        // it only when either changes.
        ListRow("${spName(speaker)} 的全部课程", "他讲过的书卷和全部课程", onClick = remember(nav, speaker) { { nav.push(Route.Speaker(speaker)) } }, leading = { SpeakerMarkContent(speaker).Content() }, trailing = { Chevron() })
    }
}
