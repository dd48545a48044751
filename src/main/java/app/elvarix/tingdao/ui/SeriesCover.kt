package app.elvarix.tingdao.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.elvarix.tingdao.model.Series

/** Cover of the series' book, shown in the leading slot of a series row. */
@Composable
internal fun SeriesCover(series: Series) = BookCover(series.book, 44.dp)
