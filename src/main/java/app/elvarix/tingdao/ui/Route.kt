/*
 * Lists every navigation destination as a sealed Route, so a `when` over it must handle each case.
 * Screens without arguments are singleton data objects; the rest are data classes, so two routes
 * with the same key compare equal.
 */
package app.elvarix.tingdao.ui

// Navigation destinations as a sealed Route with a small set of arguments.
sealed interface Route {
    data object Hope : Route
    data object Search : Route
    data object Albums : Route
    data object AllBooks : Route
    data object Favorites : Route
    data object History : Route
    data object Gaolu : Route
    /** The notes page. */
    data object Notes : Route
    /** The sermon notes list. */
    data object SermonNotes : Route
    /** The list of transcript edits. */
    data object TranscriptEdits : Route
    /** A single sermon note. */
    data class SermonNote(val id: String) : Route
    /** The feedback inbox. */
    data object FeedbackInbox : Route
    /** Feedback for one lesson. */
    data class FeedbackLesson(val id: String) : Route
    /** The guide for one lesson. */
    data class Guide(val lessonId: String) : Route
    /** A new note for one lesson: the note sheet over its lesson page. */
    data class NewNote(val lessonId: String) : Route
    /** The login screen. */
    data object Login : Route
    /**
     * Each of these carries one string key, and value equality makes two Lesson routes with the
     * same id equal.
     */
    data class Lesson(val id: String) : Route
    data class Book(val slug: String) : Route
    data class Speaker(val name: String) : Route
}
