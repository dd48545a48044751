/*
 * Keeps a library JSON document current by choosing between a downloaded copy and the one bundled
 * with the app. text() returns the cached file when it parses and its books array is non-empty;
 * otherwise it returns the bundled asset. fetch() sends a conditional GET on the IO dispatcher,
 * replaces the file only after a 200 with valid content, and returns false on any failure. Both
 * share one preferences file holding the ETag, the app version code and the last-check time.
 */
package app.elvarix.tingdao.model

import android.content.Context
import android.os.Build
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 书库热更：从远端拉取书库 JSON 并缓存到本地。
 *
 *  - **ETag 条件 GET**：带 If-None-Match，未变 → 304；变了 → 200 + 新 ETag。
 *  - `fetch` 只写本地缓存文件；读取时优先用缓存（可解析且 books 非空），否则用内置。
 *  - 校验「可解析 + books 非空」才收，否则不更新。
 */
object LibraryUpdate {
    /** 远端书库 JSON 地址。 */
    private val REMOTE: String get() = Endpoints.data + "data/books-final.json"

    private const val KEY_ETAG = "etag"
    private const val KEY_APP_VER = "appVersionCode"
    private const val KEY_STAMP = "updatedAt"   // 上次检查时间（含 304）
    private const val PREFS = "library_update"

    private fun appVersion(ctx: Context): Long {
        val i = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        return if (Build.VERSION.SDK_INT >= 28) i.longVersionCode else @Suppress("DEPRECATION") i.versionCode.toLong()
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private fun cached(ctx: Context) = File(ctx.filesDir, "books-final.json")

    /** 上次联网取到响应的时间（ms；0=从未）。304 也算。 */
    fun lastUpdated(ctx: Context): Long = prefs(ctx).getLong(KEY_STAMP, 0)

    /** 当前生效 JSON 文本：cached() > 内置。若 app 版本变了 → 清旧缓存+ETag。 */
    fun text(ctx: Context): String {
        // If the version code cannot be read, 0 is used. The stored default of -1 never matches,
        // so the first call always clears the cache once.
        val appVer = runCatching { appVersion(ctx) }.getOrDefault(0L)
        if (prefs(ctx).getLong(KEY_APP_VER, -1L) != appVer) {
            cached(ctx).delete()
            prefs(ctx).edit().remove(KEY_ETAG).putLong(KEY_APP_VER, appVer).apply()
        }
        // An unreadable or invalid cache file falls through to the bundled asset but is left on
        // disk.
        cached(ctx).takeIf { it.exists() }?.runCatching { readText() }?.getOrNull()
            ?.takeIf { runCatching { JSONObject(it).getJSONArray("books").length() > 0 }.getOrDefault(false) }
            ?.let { return it }
        return ctx.assets.open("books-final.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
    }

    /**
     * 检查远端（ETag 条件 GET：带 If-None-Match，未变 304）。
     * 取到新数据且 books 非空 → 写入 cached() + 新 ETag，返回 true；否则 false。只写本地缓存文件。
     */
    suspend fun fetch(ctx: Context): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val conn = (URL(REMOTE).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000; readTimeout = 20_000
                prefs(ctx).getString(KEY_ETAG, null)?.let { setRequestProperty("If-None-Match", it) }
            }
            try {
                val code = conn.responseCode
                // The time is saved before the status is checked, so a 304 or an error status also
                // counts. A connection failure throws before reaching here.
                prefs(ctx).edit().putLong(KEY_STAMP, System.currentTimeMillis()).apply()   // 只要联网取到了状态
                if (code != 200) return@runCatching false                                  // 304 无新数据；其它视失败
                val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                // A body that fails to parse counts as zero books and is rejected.
                if (runCatching { JSONObject(body).getJSONArray("books").length() }.getOrDefault(0) == 0)
                    return@runCatching false                                               // 结构校验：可解析 + books 非空
                cached(ctx).writeText(body)                                                 // 写入本地缓存
                // The file is written first, so a failed write throws before the ETag changes.
                conn.getHeaderField("ETag")?.let { prefs(ctx).edit().putString(KEY_ETAG, it).apply() }
                true
            } finally {
                // This runs on the early returns as well.
                conn.disconnect()
            }
        }.getOrDefault(false)   // 离线/失败 → false
    }
}
