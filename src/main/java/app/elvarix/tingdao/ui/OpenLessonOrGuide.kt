/*
 * Wraps a Nav and a Lesson in a no-argument callback whose invoke opens either the lesson or its
 * guide, both keyed by lesson.id, and returns what that Nav call returns.
 */
package app.elvarix.tingdao.ui

import app.elvarix.tingdao.model.Lesson

// Shared lambda class: classId selects which lambda body runs.
class OpenLessonOrGuide(nav: Nav, lesson: Lesson, classId: Int) : Function0<Any?> {
    @JvmField val classId: Int = classId
    @JvmField val nav: Nav = nav
    @JvmField val lesson: Lesson = lesson

    override fun invoke(): Any? {
        // Only classIds 3, 5 and 8 push Route.Guide; every other value, including negatives and
        // values above 10, calls nav.openLesson.
        return when (classId) {
            0 -> nav.openLesson(lesson.id)
            1 -> nav.openLesson(lesson.id)
            2 -> nav.openLesson(lesson.id)
            3 -> nav.push(Route.Guide(lesson.id))
            4 -> nav.openLesson(lesson.id)
            5 -> nav.push(Route.Guide(lesson.id))
            6 -> nav.openLesson(lesson.id)
            7 -> nav.openLesson(lesson.id)
            8 -> nav.push(Route.Guide(lesson.id))
            9 -> nav.openLesson(lesson.id)
            10 -> nav.openLesson(lesson.id)
            else -> nav.openLesson(lesson.id)
        }
    }
}
