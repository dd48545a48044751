/*
 * Lists a series' lessons in order, numbered from 1, with dividers between rows.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.elvarix.tingdao.model.Series

@Composable
fun ColumnScope.BookSeriesLessons(series: Series) {
    series.lessons.forEachIndexed { i, l -> if (i > 0) RowDivider(); LessonRow(l, i + 1) }
}
