/*
 * Wraps a stored receiver as a Book-to-Int function that returns that receiver's hotScore for each
 * book.
 */
package app.elvarix.tingdao.ui

import app.elvarix.tingdao.model.Account
import app.elvarix.tingdao.model.Book


// Bound reference to Account.hotScore(Book).
internal class BoundHotScore(private val receiver: Any?) : Function1<Book, Int> {

    override fun invoke(book: Book): Int {
        // The cast runs on every call, so a receiver that is not an Account fails here, not at
        // construction.
        return (receiver as Account).hotScore(book)
    }
}
