package app.elvarix.tingdao.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import app.elvarix.tingdao.model.Account
import app.elvarix.tingdao.model.Favorite
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.LessonRef
import app.elvarix.tingdao.model.Note
import app.elvarix.tingdao.model.Player
import app.elvarix.tingdao.model.Series
import app.elvarix.tingdao.model.Store
import kotlinx.coroutines.CoroutineScope

/** 按 [classId] 分派到对应的三参数回调。 */
class ComponentsLambda13(private val first: Any?, private val second: Any?, private val third: Any?, private val classId: Int) : () -> Any? {
    /**
     * Stores scope first and context second, the reverse of the parameter order. Branch 8 reads
     * them back in that swapped order.
     */
    constructor(context: Context, scope: CoroutineScope, state: MutableState<*>) : this(scope, context, state, 8)
    /**
     * onLesson lands in second and lesson in third, and the else branch swaps them back when
     * calling.
     */
    constructor(account: Account, lesson: Lesson, onLesson: (Lesson) -> Unit) : this(account, onLesson, lesson, 9)
    /**
     * Ids 0 to 7 are reached only through the public primary constructor, so callers must fill
     * first, second and third in the order each branch casts. A cast to a generic type checks only
     * the raw class, so a MutableState of the wrong element type fails only when its value is
     * used.
     */
    override fun invoke(): Any? = when (classId) {
        0 -> componentsScopedAction(first as CoroutineScope, second as (String) -> Unit, third as MutableState<Boolean>)
        1 -> bookScreenLessonAction(first as Player, second as Lesson, third as Series)
        2 -> favoritesScreenFavoriteAction(first as Player, second as LessonRef, third as Favorite)
        3 -> lessonScreenAccountAction(first as Account, second as Lesson, third as Nav)
        4 -> notesScreenPlayerNoteAction(first as Player, second as LessonRef, third as Note)
        5 -> notesScreenStoreNoteStateAction(first as Store, second as Note, third as MutableState<Boolean>)
        6 -> searchScreenQueryAction(first as Account, second as String, third as MutableState<String>)
        7 -> guideScreenClipboardAction(first as ClipboardManager, second as LessonRef, third as Context)
        8 -> lessonStudyContextAction(second as Context, first as CoroutineScope, third as MutableState<Boolean>)
        else -> playerScreenAccountLessonAction(first as Account, third as Lesson, second as (Lesson) -> Unit)
    }
}
