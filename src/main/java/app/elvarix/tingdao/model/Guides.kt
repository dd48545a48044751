package app.elvarix.tingdao.model

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Discussion-guide index: fetch `data/guides.json` from the data server → state, mirrored to
 * filesDir/guides/guides.json. The per-guide markdown is separate (see [text]). A guide is keyed
 * by its lesson id, so [of] finds a course's guide. */
object Guides {
    var list by mutableStateOf(emptyList<Guide>())
        private set

    private fun dir(c: Context) = File(c.filesDir, "guides").apply { mkdirs() }

    /**
     * Returns null when the lesson id resolves outside the guides directory (for example "../x"),
     * so text() then neither writes nor reads a cache file.
     */
    private fun cacheFile(c: Context, lesson: String): File? {
        val base = dir(c).canonicalFile
        val f = File(base, "$lesson.md").canonicalFile
        return f.takeIf { it.path.startsWith(base.path + File.separator) }
    }

    /**
     * Any non-200 status, timeout (15 s connect, 20 s read) or exception yields null.
     */
    private fun get(url: String): String? = runCatching {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000; conn.readTimeout = 20_000
        try {
            if (conn.responseCode != 200) return@runCatching null
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally { conn.disconnect() }
    }.getOrNull()

    private fun parse(body: String): List<Guide> {
        // A missing "guides" array throws; callers wrap this in runCatching. Non-object items are
        // dropped.
        val arr = JSONObject(body).getJSONArray("guides")
        return (0 until arr.length()).mapNotNull { i ->
            val g = arr.optJSONObject(i) ?: return@mapNotNull null
            // Empty title or caption falls back to a default label; missing lesson or md becomes
            // "".
            Guide(g.optString("lesson"), g.optString("title").ifEmpty { "讲道后小组讨论" },
                g.optString("caption").ifEmpty { "讨论问题与应用" }, g.optString("md"))
        }
    }

    /** Fetch the index from the data server and publish it (keeps the last good cache on failure). */
    suspend fun fetch(c: Context) {
        withContext<Unit>(Dispatchers.IO) {
            get(Endpoints.data + "data/guides.json")?.let { body ->
                runCatching { parse(body) }.getOrNull()?.let {
                    // Written only after the body parses, so a malformed response never replaces
                    // the last good cache.
                    File(dir(c), "guides.json").writeText(body)
                    withContext(Dispatchers.Main) { list = it }
                }
            }
        }
    }

    /** Load the cached index from filesDir if present. */
    fun load(c: Context) {
        val f = File(dir(c), "guides.json")
        // A corrupt cache leaves the list unchanged.
        if (f.exists()) runCatching { parse(f.readText()) }.getOrNull()?.let { list = it }
    }

    /** Network → cache fallback. Returns the guide's markdown, or null if neither is available. */
    suspend fun text(c: Context, g: Guide): String? = withContext(Dispatchers.IO) {
        val cache = cacheFile(c, g.lesson)
        val body = get(Endpoints.data + g.md)
        if (body != null) { cache?.writeText(body); body } else if (cache != null && cache.exists()) cache.readText() else null
    }

    /** The discussion guide for a lesson, if there is one (matched by lesson id). */
    fun of(l: Lesson): Guide? = list.firstOrNull { it.lesson == l.id }
}
