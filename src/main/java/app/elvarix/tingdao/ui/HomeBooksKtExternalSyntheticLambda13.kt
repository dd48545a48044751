package app.elvarix.tingdao.ui

import app.elvarix.tingdao.model.Book

// Shared lambda class: `$r8$classId` selects which lambda body runs.
class HomeBooksKtExternalSyntheticLambda13(nav: Nav, book: Book, classId: Int) : Function0<Any?> {
    @JvmField val `$r8$classId`: Int = classId
    @JvmField val `f$0`: Nav = nav
    @JvmField val `f$1`: Book = book

    override fun invoke(): Any? {
        // Ids 0 to 4 pick their own bodies. Any other value runs the HomeActivityKt body. Each
        // body receives nav first, then book.
        return when (`$r8$classId`) {
            0 -> `f$0`.push(Route.Book(`f$1`.slug))
            1 -> `f$0`.push(Route.Book(`f$1`.slug))
            2 -> `f$0`.push(Route.Book(`f$1`.slug))
            3 -> `f$0`.push(Route.Book(`f$1`.slug))
            4 -> `f$0`.push(Route.Book(`f$1`.slug))
            else -> `f$0`.push(Route.Book(`f$1`.slug))
        }
    }
}
