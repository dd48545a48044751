package app.elvarix.tingdao.ui

// Shared lambda class: `$r8$classId` selects which lambda body runs.
class HomeBooksKtExternalSyntheticLambda19 : Function0<Any?> {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$1`: Nav
    @JvmField val `f$0`: String

    /**
     * The argument order picks the overload, and that sets the id: nav first gives 1, text first
     * gives 0. Both bodies get nav, then text.
     */
    constructor(nav: Nav, text: String) {
        this.`$r8$classId` = 1
        this.`f$1` = nav
        this.`f$0` = text
    }

    constructor(text: String, nav: Nav) {
        this.`$r8$classId` = 0
        this.`f$0` = text
        this.`f$1` = nav
    }

    override fun invoke(): Any? {
        return when (`$r8$classId`) {
            0 -> HomeBooksKt.`$r8$lambda$5_S2YbqMAc9NuJjtORB1MLSL1_c`(`f$1`, `f$0`)
            else -> `HomeBooksKt$BooksScreen$2$2`.`$r8$lambda$UcoIaYzUI4aYb7LZ4_eIkV2i8Ng`(`f$1`, `f$0`)
        }
    }
}
