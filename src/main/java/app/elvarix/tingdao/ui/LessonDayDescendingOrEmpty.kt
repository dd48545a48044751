/*
 * Sorts items cast to Lesson by day text in reverse string order, treating a missing day as empty.
 */
package app.elvarix.tingdao.ui

import app.elvarix.tingdao.model.Lesson
import kotlin.Comparator

/** 最新的讲道在前；无日期的排最后。 */
class LessonDayDescendingOrEmpty<T> : Comparator<T> {


    override fun compare(a: T, b: T): Int {
        return ((b as Lesson).day ?: "").compareTo(((a as Lesson).day ?: ""))


    }


}
