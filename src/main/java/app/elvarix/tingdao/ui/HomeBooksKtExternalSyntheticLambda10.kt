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
            0 -> `f$0`.openLesson(`f$1`.id)
            1 -> `f$0`.openLesson(`f$1`.id)
            2 -> `f$0`.openLesson(`f$1`.id)
            3 -> `f$0`.push(Route.Guide(`f$1`.id))
            4 -> `f$0`.openLesson(`f$1`.id)
            5 -> `f$0`.push(Route.Guide(`f$1`.id))
            6 -> `f$0`.openLesson(`f$1`.id)
            7 -> `f$0`.openLesson(`f$1`.id)
            8 -> `f$0`.push(Route.Guide(`f$1`.id))
            9 -> `f$0`.openLesson(`f$1`.id)
            10 -> `f$0`.openLesson(`f$1`.id)
            else -> `f$0`.openLesson(`f$1`.id)
        }
    }
}
