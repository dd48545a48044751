package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.Player
import app.elvarix.tingdao.model.epOf

/**
 * Lesson row's leading glyph: a check once the lesson is heard through, a speaker
 * or play arrow on the current lesson, otherwise the lesson's number. In a flat
 * list the lesson's episode number is preferred over [index] when it has one.
 */
@Composable
private fun LessonNumberIcon(finished: Boolean, now: Boolean, player: Player, lesson: Lesson, flat: Boolean, index: Int) =
    Box(Modifier.width(30.dp), contentAlignment = Alignment.Center) {
        // Order matters: finished is checked before now, so a current lesson that is heard through
        // shows the check.
        when {
            finished -> Icon(Icons.Default.Check, "已听完", tint = T.done)
            // The speaker needs the player to hold this lesson and be playing; otherwise the
            // current row shows a play arrow.
            now -> Icon(
                if (player.isCurrent(lesson) && player.isPlaying) Icons.AutoMirrored.Filled.VolumeUp else Icons.Default.PlayArrow,
                null, tint = T.brown,
            )

            else -> Text((if (flat) epOf(lesson) ?: index else index).toString(), color = T.muted, style = T.sans(15))
        }
    }
