/*
 * Holds a composable that calls SpeakerMark with a fixed string and 44.dp.
 */
package app.elvarix.tingdao.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

// Speaker mark, 44.dp.
internal object ComposableSingletonsHopeKt1 {
    val speakerMark: @Composable () -> Unit = {
        SpeakerMark("李文", 44.dp)
    }
}
