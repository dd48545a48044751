/*
 * Previews up to the first three notes in the store, each captioned with its lesson title and
 * timestamp, then a row given the full note count. With no notes, one hint row replaces the list
 * and the function returns early. Every row pushes Route.Notes.
 */
package app.elvarix.tingdao.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.elvarix.tingdao.model.Library
import app.elvarix.tingdao.model.Store
import app.elvarix.tingdao.model.clock
import app.elvarix.tingdao.model.fullTitle

@Composable
internal fun NotesPreview(store: Store, nav: Nav, lib: Library) {
    val notes = store.notes.take(3)
    if (notes.isEmpty()) {
        ListRow("笔记", onClick = { nav.push(Route.Notes) }, leading = {
            Icon(Icons.Default.Edit, null, tint = T.muted)
        }) {
            Text("随时记录 · 边听边记", style = T.sans(13), color = T.muted)
        }
        return
    }
    notes.forEach { note ->
        val ref = lib.ref(note.lessonId)
        // A note whose lesson id no longer resolves in the library falls back to the
        // removed-lesson label before the clock time.
        val cap = (ref?.let { fullTitle(it.book, it.lesson) } ?: "已下架的课") + " · " + clock(note.time)
        ListRow(title = note.text, subtitle = cap, onClick = { nav.push(Route.Notes) }, leading = {
            Icon(Icons.Default.Edit, null, tint = T.muted)
        }) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = T.muted)
        }
        RowDivider()
    }
    MoreRow(store.notes.size) { nav.push(Route.Notes) }
}
