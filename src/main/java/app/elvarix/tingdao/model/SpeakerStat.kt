/*
 * Groups one speaker's series, lessons, book names and an optional latest value.
 */
package app.elvarix.tingdao.model

data class SpeakerStat(
    val name: String,
    val series: List<Series>,
    val lessons: List<Lesson>,
    val books: List<String>,
    val latest: String?,
)
