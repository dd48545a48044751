package app.elvarix.tingdao.ui

import app.elvarix.tingdao.model.Lesson

// Shared lambda class: `$r8$classId` selects which lambda body runs.
class HomeBooksKtExternalSyntheticLambda10(nav: Nav, lesson: Lesson, classId: Int) : Function0<Any?> {
    /**
     * Any id other than 0 to 10 runs the last body, including negative or out-of-range values,
     * because nothing checks the id here.
     */
    @JvmField val `$r8$classId`: Int = classId
    @JvmField val `f$0`: Nav = nav
    @JvmField val `f$1`: Lesson = lesson

    override fun invoke(): Any? {
        // Ids 4 and 5 run different bodies held by the same class, so the id decides the
        // behaviour, not the target class. Every body gets nav, then lesson.
        return when (`$r8$classId`) {
            0 -> HomeBooksKt.`$r8$lambda$LnEXPzPn2rYAf3Vu4_M2ybtZ9lg`(`f$0`, `f$1`)
            1 -> `HomeBooksKt$HomeScreen$1$4$1`.`$r8$lambda$RUr0qL8kqL6182ZF5BQsncfmg_8`(`f$0`, `f$1`)
            2 -> `HomeBooksKt$SpeakerScreen$1$2`.`$r8$lambda$W5E32MhLiaXRpT_e39dFcONeSWA`(`f$0`, `f$1`)
            3 -> `HomeBooksKt$SpeakerScreen$1$3`.`$r8$lambda$_PND864RNNA0SmImg8UF2_iTXds`(`f$0`, `f$1`)
            4 -> `HopeKt$HopeScreen$1$1`.`$r8$lambda$YCpej3J1N66puQTKBjWa83oNe_I`(`f$0`, `f$1`)
            5 -> `HopeKt$HopeScreen$1$1`.`$r8$lambda$7aDMk81eqa_h_8CY7YVsv_5HcCo`(`f$0`, `f$1`)
            6 -> `LessonStudyKt$LessonScreen$6`.`$r8$lambda$NF3k49r_AJ_oiEZ3v8B40nMvAa4`(`f$0`, `f$1`)
            7 -> `LessonStudyKt$LessonScreen$6$5`.`$r8$lambda$O_kbFYEZKOawwAMMTbwdIOXzKsk`(`f$0`, `f$1`)
            8 -> `LessonStudyKt$LessonScreen$6$6$1`.`$r8$lambda$M4PcLws4gbzkD1i54EX_LVrJgA8`(`f$0`, `f$1`)
            9 -> `LessonStudyKt$SearchScreen$4$6`.`$r8$lambda$wbyCzS2YNa2B8tCYbC_KY4JSnWQ`(`f$0`, `f$1`)
            10 -> HomeActivityKt.`$r8$lambda$SbPpg03ZHY_6Qv2F5Nb4Ex86tmI`(`f$0`, `f$1`)
            else -> HomeActivityKt.`$r8$lambda$KfbvIUAOfmH9QszrUJsjglc4DnU`(`f$0`, `f$1`)
        }
    }
}
