package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Shared lambda class: `$r8$classId` selects which lambda body runs.
class HomeBooksKtExternalSyntheticLambda4 : Function2<Any?, Any?, Any?> {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: Any?
    @JvmField val `f$2`: Int
    @JvmField val `f$1`: Any?
    @JvmField val `f$3`: Int

    /**
     * This overload fixes id 2 and takes value before text. It stores text in `f$1`, so invoke
     * passes `f$0`, `f$2`, `f$1` in the order the target expects.
     */
    constructor(scope: RowScope, value: Int, text: String, flags: Int) {
        this.`$r8$classId` = 2
        this.`f$0` = scope
        this.`f$2` = value
        this.`f$1` = text
        this.`f$3` = flags
    }

    constructor(first: Any?, second: Any?, value: Int, flags: Int, classId: Int) {
        this.`$r8$classId` = classId
        this.`f$0` = first
        this.`f$1` = second
        this.`f$2` = value
        this.`f$3` = flags
    }

    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        val id = `$r8$classId`
        val composer = composerArg as Composer
        val changed = changedArg as Int
        // Only ids 0 and 1 are tested. Id 2 and any other id run the LessonStudyKt body, and its
        // casts throw if the fields hold another body's types.
        if (id == 0) {
            return HomeBooksKt.`$r8$lambda$59utA7BMYpqtGUbIqKVzNiwS8e8`(`f$0` as List<*>, `f$1` as String, `f$2`, `f$3`, composer, changed)
        }
        if (id == 1) {
            return ComponentsKt.`$r8$lambda$yGr2VCfLYSi2JK30KLzhfL_VjI8`(`f$0` as Modifier, `f$1` as Function3<*, *, *>, `f$2`, `f$3`, composer, changed)
        }
        return LessonStudyKt.`$r8$lambda$_2XEIJzdgB3_ICfRQQZNFQDyxbA`(`f$0` as RowScope, `f$2`, `f$1` as String, `f$3`, composer, changed)
    }
}
