/*
 * Renders one row per speaker stat, divided by separators, showing a book summary, lesson count
 * and an optional freshness badge; tapping pushes that speaker's route.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.elvarix.tingdao.model.SpeakerStat
import app.elvarix.tingdao.model.isFresh

class SpeakersSectionContent(private val list: List<SpeakerStat>, private val nav: Nav) {
    @Composable
    fun ColumnScope.Content() {
        list.forEachIndexed { i, s ->
            if (i > 0) RowDivider()
            // Lists up to three books; with more, e.g. five, it shows the first three then 等 5 卷.
            val books = if (s.books.size > 3) s.books.take(3).joinToString("、") + " 等 ${s.books.size} 卷" else s.books.joinToString("、")
            val name = spName(s.name)
            val subtitle = "$books · ${s.lessons.size} 课"
            val badge = if (isFresh(s.latest)) "新" else null
            // Keyed on nav and speaker, so recomposition reuses the same click lambda.
            val onClick = remember(nav, s) { { nav.push(Route.Speaker(s.name)) } }
            ListRow(title = name, subtitle = subtitle, badge = badge, onClick = onClick, leading = { SpeakersSectionMark(s)() }) { Chevron() }
        }
    }
}
