/*
 * Renders a row label for report mode that reads, but never writes, the passed state.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.TranscriptReportLabel(reportMode: MutableState<Boolean>) {
    // When off, the label shows the bare word with no suffix, so the off text is shorter than the
    // on text.
    val text = if (reportMode.value) "报错：开" else "报错"
    // A semibold weight marks the on state, and normal weight marks off.
    val style =
        T.sans(
            size = 15,
            w = if (reportMode.value) FontWeight.SemiBold else FontWeight.Normal
        )
    Text(
        text = text,
        color = T.brown,
        style = style
    )
}
