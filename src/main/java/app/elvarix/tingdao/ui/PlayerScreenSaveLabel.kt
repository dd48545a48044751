package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

// Save button label, dimmed while the note is blank.
internal fun PlayerScreenSaveLabel(noteTextState: MutableState<String>): @Composable RowScope.() -> Unit = {
    val style = T.sans(17, FontWeight.Bold)
    val brown = T.brown
    Text(
        "\u4fdd\u5b58",
        color = brown.copy(alpha = if (noteTextState.value.isNotBlank()) 1.0f else 0.4f),
        style = style,
    )
}
