/*
 * Pauses the player if it is playing, then opens the lesson's video URL with openUrl, whichever
 * variant is given.
 */
package app.elvarix.tingdao.ui

import android.content.Context
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.Player

// Shared callback; [variant] selects the screen whose action runs.
class OpenVideoCallback(
    val player: Player,
    val context: Context,
    val lesson: Lesson,
    val variant: Int,
) : Function0<Any?> {

    override fun invoke(): Any? {
        return when (variant) {
            // The pause runs before openUrl so playback stops first; a null videoUrl makes the !!
            // throw.
            0 -> { if (player.isPlaying) player.pause(); openUrl(context, lesson.videoUrl!!) }
            else -> { if (player.isPlaying) player.pause(); openUrl(context, lesson.videoUrl!!) }
        }
    }
}
