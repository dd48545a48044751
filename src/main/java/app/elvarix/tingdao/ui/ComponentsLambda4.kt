package app.elvarix.tingdao.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import app.elvarix.tingdao.model.Lesson

/** 按 [classId] 分派到对应的课程可组合项。 */
class ComponentsLambda4(private val lesson: Lesson, private val modifier: Modifier, private val firstInt: Int, private val secondInt: Int, private val classId: Int) : (Composer, Int) -> Any? {
    /**
     * All branches take identical arguments and only classId picks the target. Any id other than 0
     * or 1 renders homeBooksLessonContent.
     */
    override fun invoke(composer: Composer, changed: Int): Any? = when (classId) {
        0 -> componentsFirstLessonContent(lesson, modifier, firstInt, secondInt, composer, changed)
        1 -> componentsSecondLessonContent(lesson, modifier, firstInt, secondInt, composer, changed)
        else -> homeBooksLessonContent(lesson, modifier, firstInt, secondInt, composer, changed)
    }
}
