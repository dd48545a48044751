package app.elvarix.tingdao.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import androidx.media3.exoplayer.ExoPlayer
import app.elvarix.tingdao.model.Account
import app.elvarix.tingdao.model.Book
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.LessonRef
import app.elvarix.tingdao.model.Mark
import app.elvarix.tingdao.model.Note
import app.elvarix.tingdao.model.OrigSermon
import app.elvarix.tingdao.model.Player
import app.elvarix.tingdao.model.Series
import app.elvarix.tingdao.model.SourceNotice
import app.elvarix.tingdao.model.SpeakerStat
import app.elvarix.tingdao.model.Store
import kotlinx.coroutines.CoroutineScope

/** 按 [classId] 分派到对应的两参数回调。 */
class ComponentsLambda5(private val classId: Int, private val first: Any?, private val second: Any?) : () -> Any? {
    /**
     * Here classId comes first, unlike the other dispatchers. Ids above 24 or below 0 all reach
     * transcriptCallbackStateAction. Each cast must match what the caller stored, or invoke throws
     * ClassCastException.
     */
    override fun invoke(): Any? = when (classId) {
        0 -> componentsOpenSermon(first as UriHandler, second as OrigSermon)
        1 -> accountSectionAccountAction(first as CoroutineScope, second as Account)
        2 -> loginScreenStateAction(first as MutableState<Boolean>, second as MutableState<String>)
        3 -> feedbackInboxGroupAction(first as Nav, second as Account.FeedbackGroup)
        4 -> feedbackSheetKindAction(first as Account.Feedback.Kind, second as MutableState<Boolean>)
        5 -> bookScreenContextAction(first as Context, second as Book)
        6 -> bookScreenSeriesAction(first as Series, second as MutableState<Boolean>)
        7 -> booksScreenPrefsAction(first as SharedPreferences, second as MutableState<Boolean>)
        8 -> firstOpenBookAction(first as Book, second as Player)
        9 -> homeScreenSeriesAction(first as Nav, second as Series)
        10 -> speakersSectionSpeakerAction(first as Nav, second as SpeakerStat)
        11 -> favoritesScreenMarkAction(first as Store, second as Mark)
        12 -> favoritesScreenRefAction(first as Store, second as LessonRef)
        13 -> notesScreenStoreNoteAction(first as Store, second as Note)
        14 -> notesScreenNoteStateAction(first as Note, second as MutableState<Boolean>)
        15 -> siblingAppsSectionAppAction(first as SiblingApp, second as Context)
        16 -> transcriptOverlayJumpAction(first as TopJump, second as MutableState<Boolean>)
        17 -> componentsOpenNotice(first as UriHandler, second as SourceNotice)
        // Only List is checked at runtime, so a list with non-String items passes this cast and
        // fails later where an element is read as String.
        18 -> homeBooksListsAction(first as List<String>, second as List<String>)
        // The cast checks only that the object is a one-argument function, so a wrong argument
        // type surfaces when it is invoked.
        19 -> playerScreenCallbackStateAction(first as (Boolean) -> Unit, second as MutableState<Boolean>)
        20 -> playerScreenPlayerStateAction(first as Player, second as MutableState<Boolean>)
        21 -> playerScreenPlayerTextAction(first as Player, second as String)
        22 -> playerScreenLessonCallbackAction(first as (Boolean) -> Unit, second as Lesson)
        23 -> sermonNotesPlayerAction(first as ExoPlayer, second as Player)
        24 -> sermonNotesOpenLink(first as UriHandler, second as String)
        else -> transcriptCallbackStateAction(first as () -> Unit, second as MutableState<Int>)
    }
}
