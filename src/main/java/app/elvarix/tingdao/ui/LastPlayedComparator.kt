package app.elvarix.tingdao.ui

import app.elvarix.tingdao.model.Series
import app.elvarix.tingdao.model.Store

/** Most-recently-played series first; series never played sort last. */
private class LastPlayedComparator(private val store: Store) : Comparator<Series> {
    /**
     * Comparing b to a puts later times first; a null time counts as 0.
     */
    override fun compare(a: Series, b: Series): Int =
        (store.lastPlayed(b) ?: 0L).compareTo(store.lastPlayed(a) ?: 0L)
}
