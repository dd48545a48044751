package app.elvarix.tingdao.ui

import app.elvarix.tingdao.model.Account
import app.elvarix.tingdao.model.Book

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to Account.hotScore(Book).
internal class HomeBooksKtAlbumsScreen221(boundReceiver: Any?) : FunctionReferenceImpl(
    1,
    boundReceiver,
    Account::class.java,
    "hotScore",
    "hotScore(Lapp/elvarix/tingdao/model/Book;)I",
    0
), Function1<Book, Int> {

    /**
     * Throws ClassCastException if the bound receiver is not an Account. Arity 1 matches the
     * single Book argument.
     */
    override fun invoke(book: Book): Int {
        return (receiver as Account).hotScore(book)
    }
}
