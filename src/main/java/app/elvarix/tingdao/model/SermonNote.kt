/*
 * Immutable value holding one sermon note's text fields, a nullable audio string and a list of
 * alternates.
 */
package app.elvarix.tingdao.model

/**
 * Only audio may be null; alts defaults to an empty list when omitted.
 */
data class SermonNote(
    val id: String,
    val title: String,
    val speaker: String,
    val date: String,
    val series: String,
    val summary: String,
    val md: String,
    val audio: String?,
    val dur: Double,
    val added: String,
    val alts: List<AudioAlt> = emptyList(),
)
