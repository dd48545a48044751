/*
 * Sets the shared refreshing flag to true, suspends until onRefresh completes, then clears the
 * flag.
 */
package app.elvarix.tingdao.ui

import androidx.compose.runtime.MutableState

internal suspend fun pullRefreshRefresh(onRefresh: suspend () -> Unit, refreshing: MutableState<Boolean>) {
    refreshing.value = true
    onRefresh()
    refreshing.value = false
}
