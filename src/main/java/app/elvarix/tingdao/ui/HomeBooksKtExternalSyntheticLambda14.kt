package app.elvarix.tingdao.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import app.elvarix.tingdao.model.Book

// Shared lambda class: `$r8$classId` selects which lambda body runs.
class HomeBooksKtExternalSyntheticLambda14 : Function2<Any?, Any?, Any?> {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: Any?
    @JvmField val `f$1`: Any?
    @JvmField val `f$2`: Any?
    @JvmField val `f$3`: Int
    @JvmField val `f$4`: Int

    constructor(book: Book, modifier: Modifier, text: String, value: Int, flags: Int) {
        this.`$r8$classId` = 0
        this.`f$0` = book
        this.`f$1` = modifier
        this.`f$2` = text
        this.`f$3` = value
        this.`f$4` = flags
    }

    /**
     * This overload stores value in `f$3` and the callback in `f$2`, which is not parameter order.
     * Invoke reads them back in the order the target expects.
     */
    constructor(items: List<*>, otherItems: List<*>, value: Int, callback: Function1<*, *>, flags: Int) {
        this.`$r8$classId` = 1
        this.`f$0` = items
        this.`f$1` = otherItems
        this.`f$3` = value
        this.`f$2` = callback
        this.`f$4` = flags
    }

    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        val composer = composerArg as Composer
        // A null or non-Int changed argument fails this cast and throws before any body runs.
        val changed = changedArg as Int
        if (`$r8$classId` == 0) {
            return HomeBooksKt.`$r8$lambda$lhRUZxoAd6NFlAPVdc6Mr9CjL_o`(`f$0` as Book, `f$1` as Modifier, `f$2` as String, `f$3`, `f$4`, composer, changed)
        }
        return HomeBooksKt.`$r8$lambda$62b6zVopAda_gzeeo1yFgzCaIUk`(`f$0` as List<*>, `f$1` as List<*>, `f$3`, `f$2` as Function1<*, *>, `f$4`, composer, changed)
    }
}
