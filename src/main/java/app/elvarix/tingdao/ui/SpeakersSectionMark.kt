/*
 * Shows the speaker mark for the stat's name at 64 dp. It sits in a box with 8 dp of vertical
 * padding, aligned to the top start, so the mark gets space above and below without horizontal
 * inset.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.elvarix.tingdao.model.SpeakerStat

internal class SpeakersSectionMark(
    private val stat: SpeakerStat,
) {

    @Composable
    operator fun invoke(
    ) {
        Box(modifier = Modifier.padding(vertical = 8.dp), contentAlignment = Alignment.TopStart) {
            SpeakerMark(stat.name, 64.dp)
        }
        return Unit


    }
}
