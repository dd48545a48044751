package app.elvarix.tingdao.model

/** A lecture's discussion-guide doc. [lesson] ties it to a [Lesson]; [md] is the markdown's path
 * on the data server (the local cache is keyed by the lesson). */
data class Guide(val lesson: String, val title: String, val caption: String, val md: String)
