/*
 * Wraps a Nav and a Book in a no-argument callback whose invoke pushes Route.Book with the book's
 * slug and returns nav.push's result.
 */
package app.elvarix.tingdao.ui

import app.elvarix.tingdao.model.Book

// Shared lambda class: classId selects which lambda body runs.
class OpenBook(nav: Nav, book: Book, classId: Int) : Function0<Any?> {
    @JvmField val classId: Int = classId
    @JvmField val nav: Nav = nav
    @JvmField val book: Book = book

    override fun invoke(): Any? {
        // Every branch, else included, pushes the same route, so classId never changes the
        // outcome.
        return when (classId) {
            0 -> nav.push(Route.Book(book.slug))
            1 -> nav.push(Route.Book(book.slug))
            2 -> nav.push(Route.Book(book.slug))
            3 -> nav.push(Route.Book(book.slug))
            4 -> nav.push(Route.Book(book.slug))
            else -> nav.push(Route.Book(book.slug))
        }
    }
}
