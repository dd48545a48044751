package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.elvarix.tingdao.model.Series
import app.elvarix.tingdao.model.Store

/**
 * Rows for the series in progress, at most five, each showing how many lessons
 * are done and, when there is one, the next lesson. A divider separates the rows.
 */
@Composable
internal fun ColumnScope.InProgressList(inProgress: List<Series>, store: Store, nav: Nav) {
    // Only the first five series are shown, in the order given; an empty list draws nothing.
    inProgress.take(5).forEachIndexed { index, series ->
        if (index > 0) RowDivider()
        // With 3 of 12 done the subtitle reads "已同行 3 / 12 课", plus the next lesson's title when
        // there is one.
        ListRow(
            title = "${series.book.name} · ${series.teacher}",
            subtitle = "已同行 ${store.done(series)} / ${series.lessons.size} 课" +
                (store.nextLesson(series)?.let { " · 下一课 ${it.title}" } ?: ""),
            onClick = { nav.push(Route.Book(series.book.slug)) },
            leading = { SeriesCover(series) },
            trailing = { SeriesTrailing(store, series) },
        )
    }
}
