package app.elvarix.tingdao.model

/**
 * A book + teacher combination with its lessons.
 */
data class Series(
    val book: Book,
    val teacher: String,
    val lessons: List<Lesson>,
    val flat: Boolean = false,
) {
    /**
     * Lessons and flat never affect the id.
     */
    val id: String get() = "${book.slug}|$teacher"

    /**
     * Removes every 牧师, wherever it appears.
     */
    val shortTeacher: String
        get() = teacher.replace("牧师", "")
}
