/*
 * Draws the mark for a speaker string at a fixed 40 dp size.
 */
package app.elvarix.tingdao.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class SpeakerMarkContent(private val speaker: String) {
    @Composable
    fun Content() {
        SpeakerMark(speaker, 40.dp)
    }
}
