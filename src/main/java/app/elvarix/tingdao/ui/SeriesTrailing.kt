package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import app.elvarix.tingdao.model.Series
import app.elvarix.tingdao.model.Store

/** Series row's trailing slot: the progress tally followed by a chevron. */
@Composable
internal fun RowScope.SeriesTrailing(store: Store, series: Series) {
    // The done count comes from the store, the total from the series' own lesson list.
    SeriesProgress(store.done(series), series.lessons.size)
    Chevron()
}
