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
            0 -> HomeBooksKt.`$r8$lambda$_6UamHFWqiXdBa8EYZ2ZV9gxnI0`(`f$0`, `f$1`)
            1 -> `HomeBooksKt$BooksScreen$2$7`.`$r8$lambda$XZHCGyvXZ7vJtGVG9k3mpM3B8Sw`(`f$0`, `f$1`)
            2 -> `HomeBooksKt$FirstOpen$2`.`$r8$lambda$ON0sZ27OqR_7IK7m4UoZ_UWXAmA`(`f$0`, `f$1`)
            3 -> `HopeKt$GaoluScreen$1$1`.`$r8$lambda$GpFidLnGx7h28OiBrWw2p9P2xOE`(`f$0`, `f$1`)
            4 -> `LessonStudyKt$SearchScreen$4$5`.`$r8$lambda$VXud7NxkmMGjyYRsUB_GcjIs7Ck`(`f$0`, `f$1`)
            else -> HomeActivityKt.`$r8$lambda$VtD7iuP6I_jg8CwkRzcBECvXaiU`(`f$0`, `f$1`)
        }
    }
}
