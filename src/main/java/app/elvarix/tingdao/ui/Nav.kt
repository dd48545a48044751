package app.elvarix.tingdao.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import app.elvarix.tingdao.model.Library
import app.elvarix.tingdao.model.Player

/** Navigation stack plus tap handlers; a playable lesson opens in the player instead of a detail page. */
class Nav(
    private val stack: SnapshotStateList<Route>,
    private val lib: Library? = null,
    private val player: Player? = null,
    val openPlayer: () -> Unit,
) {
    fun push(r: Route) { stack.add(r) }
    fun pop() {
        // Popping an empty stack does nothing.
        if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex)
    }
    val canBack: Boolean get() = stack.isNotEmpty()

    /** Opens a series' book page (a series id is "<book slug>|<teacher>"). */
    fun openSeries(id: String) = push(Route.Book(id.substringBefore('|')))

    /** Plays (or resumes) a playable lesson and opens the player; otherwise pushes the lesson page. */
    fun openLesson(id: String) {
        val ref = lib?.ref(id)
        val p = player
        // A lesson plays only when the library, the player and an audio URL are all present;
        // otherwise it opens its detail page.
        if (ref != null && p != null && ref.lesson.audioUrl != null) {
            // The current lesson is never restarted, only resumed if paused.
            if (p.isCurrent(ref.lesson)) {
                if (!p.isPlaying) p.resume()
            } else {
                p.play(ref.lesson, ref.book)
            }
            openPlayer()               // show the player
        } else {
            push(Route.Lesson(id))     // no resolvable track → detail page
        }
    }
}
