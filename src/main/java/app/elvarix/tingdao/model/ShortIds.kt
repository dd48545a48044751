/*
 * Keeps two maps from short keys to relative paths, one for books and one for lessons, and builds
 * full URLs by putting Endpoints.data in front. load restores the maps from a cached JSON file,
 * and fetch downloads the same JSON over HTTP. Both go through parse, which swaps in new maps only
 * when the "b" object is non-empty, so a bad payload keeps the previous maps. Lookups return null
 * until a load or fetch succeeds.
 */
package app.elvarix.tingdao.model

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicReference

object ShortIds {
    private val books = AtomicReference<Map<String, String>>(emptyMap())
    private val lessons = AtomicReference<Map<String, String>>(emptyMap())
    private fun file(ctx: Context) = File(ctx.filesDir, "short-ids.json")
    private fun parseMap(o: JSONObject, k: String): Map<String, String> {
        val obj = o.optJSONObject(k) ?: return emptyMap()
        val m = LinkedHashMap<String, String>()
        // Each value is stored via toString, so a numeric path like 12 becomes "12".
        for (it in obj.keys()) m[it] = obj.get(it).toString()
        return m
    }

    fun load(ctx: Context) {
        val f = file(ctx)
        if (!f.exists()) return
        // Malformed JSON is swallowed, leaving the current maps unchanged.
        runCatching { parse(f.readText()) }
    }

    fun book(key: String): String? = books.get()[key]?.let { Endpoints.data + it }
    fun lesson(key: String): String? = lessons.get()[key]?.let { Endpoints.data + it }

    suspend fun fetch(ctx: Context) {
        val text = withContext(Dispatchers.IO) {
            runCatching {
                val conn = URL(Endpoints.data + "data/short-ids.json").openConnection() as HttpURLConnection
                conn.connectTimeout = 15000
                conn.readTimeout = 20000
                try {
                    // A non-200 response yields null, so fetch returns without touching memory or
                    // disk.
                    if (conn.responseCode != 200) return@runCatching null
                    conn.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    conn.disconnect()
                }
            }.getOrNull()
        } ?: return
        val ok = runCatching { parse(text) }.getOrDefault(false)
        // Writes to disk only after parse accepts the text, so a rejected download never replaces
        // a good cache.
        if (ok) file(ctx).writeText(text)
    }

    private fun parse(text: String): Boolean {
        val json = JSONObject(text)
        val b = parseMap(json, "b")
        val l = parseMap(json, "l")
        if (b.isEmpty()) return false
        books.set(b)
        lessons.set(l)
        return true
    }
}
