package app.elvarix.tingdao.ui

import androidx.compose.runtime.Composer

// Shared lambda class: `$r8$classId` selects which lambda body runs.
class HomeBooksKtExternalSyntheticLambda18(text: String, value: Int, classId: Int, otherText: String) : Function2<Any?, Any?, Any?> {
    /**
     * The constructor takes value before classId and otherText, but `f$1` holds otherText and
     * `f$2` holds value.
     */
    @JvmField val `$r8$classId`: Int = classId
    @JvmField val `f$0`: String = text
    @JvmField val `f$1`: String = otherText
    @JvmField val `f$2`: Int = value

    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        val id = `$r8$classId`
        val composer = composerArg as Composer
        val changed = changedArg as Int
        // Only id 0 runs the second body; every other id runs the first.
        if (id != 0) {
            return HomeBooksKt.`$r8$lambda$yh47c1uxmjz2ZUGUyj3IkBktlac`(`f$0`, `f$1`, `f$2`, composer, changed)
        }
        return HomeBooksKt.`$r8$lambda$fgTcCgyC5MywZLBIMvrhcz8f2TQ`(`f$0`, `f$1`, `f$2`, composer, changed)
    }
}
