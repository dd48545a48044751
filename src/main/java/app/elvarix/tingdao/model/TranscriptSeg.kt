package app.elvarix.tingdao.model

/** One transcript line: `s` is its time in seconds, `t` the text, `by` the speaker (or null),
 *  `v` a verse number (or null), and `h` marks a highlighted segment. */
data class TranscriptSeg(
    val s: Double,
    val t: String,
    val by: String? = null,
    val v: Int? = null,
    val h: Boolean = false,
)
