/*
 * Holds a book, a lesson, and login and dismiss callbacks as read-only properties.
 */
package app.elvarix.tingdao.ui

import app.elvarix.tingdao.model.Book
import app.elvarix.tingdao.model.Lesson

internal class TranscriptRequest(val book: Book, val lesson: Lesson, val onNeedLogin: Function0<Unit>, val onDismiss: Function0<Unit>)
