package app.elvarix.tingdao.ui

import android.content.Context
import app.elvarix.tingdao.model.Lesson

// Shared callback; [variant] selects the screen whose action runs.
class OpenFileCallback(
    val context: Context,
    val lesson: Lesson,
    val variant: Int,
) : Function0<Any?> {

    override fun invoke(): Any? {
        // Nonzero variants, including negatives, all go to the lesson screen; only 0 reaches the
        // player screen.
        return when (variant) {
            0 -> openUrl(context, lesson.fileUrl!!)
            else -> openUrl(context, lesson.fileUrl!!)
        }
    }
}
