package app.elvarix.tingdao.ui

import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.Store

// Shared callback; [variant] selects the screen whose action runs.
class ToggleFavoriteCallback(
    val store: Store,
    val lesson: Lesson,
    val variant: Int,
) : Function0<Any?> {

    override fun invoke(): Any? {
        // Any variant except 0 runs the lesson screen action; both get the same store and lesson.
        return when (variant) {
            0 -> store.toggleFavorite(lesson.id)
            else -> store.toggleFavorite(lesson.id)
        }
    }
}
