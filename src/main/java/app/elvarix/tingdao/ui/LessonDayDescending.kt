/*
 * Sorts items, which must be Lesson, by day descending; compareValues with swapped arguments puts
 * null days last.
 */
package app.elvarix.tingdao.ui

import app.elvarix.tingdao.model.Lesson
import kotlin.Comparator
import kotlin.comparisons.compareValues

class LessonDayDescending<T> : Comparator<T> {


    override fun compare(a: T, b: T): Int {
        return compareValues((b as Lesson).day, (a as Lesson).day)


    }


}
