/*
 * Draws a lesson's position in a list as a fixed-width, muted number, converting the zero-based
 * idx to one-based, so idx 0 shows "1".
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class LessonStudyIndexText(private val idx: Int) {
    @Composable
    fun Content() {
        Text(
            text     = "${idx + 1}",
            modifier = Modifier.width(30.dp),
            style    = T.sans(15),
            color    = T.muted,
        )
    }
}
