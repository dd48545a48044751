/*
 * Draws one tappable row per guided lesson in a card column; each row opens that lesson's guide
 * route.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import app.elvarix.tingdao.model.Guides
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.Library
import app.elvarix.tingdao.model.fullTitle

internal class SpeakerScreenGuideRows(
    private val withGuide: List<Lesson>,
    private val lib: Library,
    private val nav: Nav,
) {

    @Composable
    operator fun invoke(
        cardScope: ColumnScope,
    ) {
        withGuide.forEachIndexed { gi, l ->
            val ref = lib.ref(l.id) ?: return@forEachIndexed
            val book = ref.book ?: return@forEachIndexed
            val gd = Guides.of(l) ?: return@forEachIndexed
            if (gi > 0) RowDivider()
            ListRow(
                title = fullTitle(book, l),
                subtitle = listOfNotNull(gd.caption, l.day).joinToString(" · "),
                onClick = { nav.push(Route.Guide(l.id)) },
            ) { Chevron() }
        }
        return Unit


    }
}
