package app.elvarix.tingdao.model

/** 课与其归属上下文。 */
data class LessonRef(val book: Book, val series: Series, val lesson: Lesson)
