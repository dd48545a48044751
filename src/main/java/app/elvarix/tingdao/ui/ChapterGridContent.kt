/*
 * Lays out chapter cells inside a FlowRow, each showing a chapter label above a count. The cells
 * list pairs each chapter number with its count, and the cell whose chapter equals selected is
 * drawn in cover brown and cream instead of the soft and ink colours. Tapping any cell reports its
 * chapter through onSelect.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class ChapterGridContent(
    private val cells: List<Pair<Int, Int>>,
    private val selected: Int,
    private val onSelect: (Int) -> Unit,
) {
    @Composable
    fun FlowRowScope.Content() {
        cells.forEach { (ch, count) ->
            val on = ch == selected
            Column(
                modifier = Modifier
                    .width(if (ch == INTRO) 116.dp else 54.dp)
                    .height(48.dp)
                    .background(
                        if (on) T.coverBrown else T.soft,
                        RoundedCornerShape(10.dp),
                    )
                    .clickable { onSelect(ch) },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Chapter -1 stands for the introduction cell
                val label = if (ch == INTRO) "概论" else "$ch"
                Text(
                    label,
                    color = if (on) T.coverCream else T.ink,
                    style = T.sans(16, FontWeight.SemiBold),
                )
                // On the selected cell the count uses cream at 75% alpha, so it reads as secondary
                // to the label.
                Text(
                    "$count",
                    color = if (on) T.coverCream.copy(alpha = 0.75f) else T.muted,
                    style = T.sans(11),
                )
            }
        }
    }
}
