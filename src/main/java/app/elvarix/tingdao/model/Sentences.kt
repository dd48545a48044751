/*
 * Splits text into sentence index ranges. splitSentences finds hard breaks at end punctuation, and
 * each span goes to splitLong, which appends the final ranges in order.
 */
package app.elvarix.tingdao.model

private const val END = "。！？!?…"
private const val CLOSE = "”’」』）)\"'"
private fun isWs(c: Char) = c == ' ' || c == '\n' || c == '\t' || c == '\r' || c == '　'

/** 超过 40 字的长段在全角逗号/分号处切开，每段至少 18 字；末尾余量不足 8 字则并入前段。*/
private fun splitLong(s: String, start: Int, end: Int, out: MutableList<IntRange>) {
    if (end - start <= 40) { out.add(start until end); return }
    val cuts = mutableListOf<Int>(); var last = start
    var i = start; val lim = end - 1
    while (i < lim) {
        if (s[i] == '，' || s[i] == '；') { val c = i + 1; if (c - last >= 18) { cuts.add(c); last = c } }
        i++
    }
    if (cuts.isNotEmpty() && end - cuts.last() < 8) cuts.removeAt(cuts.size - 1)
    var lo = start; for (c in cuts) { out.add(lo until c); lo = c }
    out.add(lo until end)
}
fun splitSentences(t: String): List<IntRange> {
    val n = t.length; val out = mutableListOf<IntRange>(); var start = 0; var i = 0
    while (i < n) {
        val c = t[i]
        // A period ends a sentence only at the text end or before whitespace or a closing mark, so
        // "3.14" stays whole.
        val hard = END.indexOf(c) >= 0 || (c == '.' && (i + 1 == n || isWs(t[i + 1]) || CLOSE.indexOf(t[i + 1]) >= 0))
        if (hard) {
            i++
            while (i < n && END.indexOf(t[i]) >= 0) i++
            while (i < n && CLOSE.indexOf(t[i]) >= 0) i++
            while (i < n && isWs(t[i])) i++
            splitLong(t, start, i, out); start = i
        } else i++
    }
    // Trailing text with no end mark still becomes the last range.
    if (start < n) splitLong(t, start, n, out)
    return out
}
