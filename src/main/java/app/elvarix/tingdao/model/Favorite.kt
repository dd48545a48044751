package app.elvarix.tingdao.model

/** A favorite: points at a lesson (and optional playback position [t]); [at] is when it was
 * added. */
data class Favorite(val lessonId: String, val at: Long, val t: Double? = null)
