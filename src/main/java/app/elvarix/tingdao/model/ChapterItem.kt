/*
 * Pairs a lesson with its optional scripture reference and source book.
 */
package app.elvarix.tingdao.model

data class ChapterItem(
    val lesson: Lesson,
    val ref: ScriptureRef?,
    val from: Book
)
