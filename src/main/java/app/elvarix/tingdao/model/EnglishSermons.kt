/*
 * Keeps an on/off switch and a local copy of the remote English sermon catalog in app storage.
 * fetch downloads the catalog with a conditional request based on the stored ETag, and it
 * overwrites the file only on a non-empty 200 reply. text then reads that file back, and
 * downloaded only checks that it exists. The switch and the ETag share one private preferences
 * file.
 */
package app.elvarix.tingdao.model

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * 英文布道开关（默认开）与 data/books-english.json 目录缓存，ETag 判内容变没变。
 */
object EnglishSermons {
    private const val PREFS = "english_sermons"
    private const val KEY_ON = "enabled"
    private const val KEY_ETAG = "etag"
    private fun cached(context: Context) = File(context.filesDir, "books-english.json")
    private val REMOTE: String get() = Endpoints.media + "data/books-english.json"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun enabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ON, true)

    fun setEnabled(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_ON, on).apply()
    }

    /** 目录已缓存在本机 */
    fun downloaded(context: Context): Boolean = cached(context).exists()

    /** 有缓存文本返回，没有（或坏了）返回 null */
    fun text(context: Context): String? {
        val f = cached(context)
        if (!f.exists()) return null
        val text = runCatching { f.readText() }.getOrNull() ?: return null
        // A file that is not JSON, lacks books, or has an empty books array counts as absent.
        return if (runCatching { JSONObject(text).getJSONArray("books").length() > 0 }.getOrDefault(false)) text
        else null
    }

    /** 拉取最新目录。true=拿到新目录并已缓存，false=没变、为空或拉失败 */
    suspend fun fetch(context: Context): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val conn = (URL(REMOTE).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000; readTimeout = 60_000
            }
            // With a stored ETag, an unchanged catalog answers 304, which takes the non-200 branch
            // and returns false.
            prefs(context).getString(KEY_ETAG, null)?.let { conn.setRequestProperty("If-None-Match", it) }
            try {
                if (conn.responseCode != 200) return@runCatching false
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                // 目录为空就不覆盖缓存
                if (JSONObject(text).getJSONArray("books").length() == 0) return@runCatching false
                cached(context).writeText(text)
                // The ETag is stored only after the file write succeeds, so a failed write keeps
                // the old tag.
                conn.getHeaderField("ETag")?.let { prefs(context).edit().putString(KEY_ETAG, it).apply() }
                true
            } finally { conn.disconnect() }
        }.getOrDefault(false)
    }
}
