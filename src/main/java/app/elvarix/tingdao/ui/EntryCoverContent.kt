/*
 * Draws a plain 44 dp cover for an entry from the first character of its name.
 */
package app.elvarix.tingdao.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.elvarix.tingdao.model.Entry

internal class EntryCoverContent(private val entry: Entry) {
    @Composable
    fun Content() {
        // The entry must be an Entry.Placeholder, or the cast throws.
        Cover(
            char = (entry as Entry.Placeholder).name.take(1),
            size = 44.dp,
            plain = true,
        )
    }
}
