/*
 * Holds a lesson mark; key joins round(s*10) and i, e.g. s=2.34, i=5 gives "23:5".
 */
package app.elvarix.tingdao.model

data class Mark(val lessonId: String, val s: Double, val i: Int, val q: String, val at: Long) {
    val key: String get() = "${Math.round(s * 10)}:$i"
}
