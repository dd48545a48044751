/*
 * Asks a FocusRequester for focus and swallows any Throwable it raises.
 */
package app.elvarix.tingdao.ui

import androidx.compose.ui.focus.FocusRequester

internal suspend fun requestFocus(requester: FocusRequester) {
    try {
        requester.requestFocus()
    } catch (_: Throwable) {
        // Focus failures are ignored.
    }
}
