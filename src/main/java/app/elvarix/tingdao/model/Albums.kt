/*
 * Keeps the album catalogue as a map keyed by album name, read from a copy in filesDir that fetch
 * refreshes from the remote data endpoint, with the bundled asset as fallback. parse turns the
 * JSON into the map; fetch downloads, validates with parse, compares with the current text and
 * writes only on change; load reads filesDir then assets and never writes, so a load after a
 * successful fetch sees the new list.
 */
package app.elvarix.tingdao.model

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 专辑名录 · 优先读 filesDir/albums.json，缺失或损坏时回落 assets/albums.json。
 * fetch 从远端拉取最新名录并写入 filesDir。
 */
object Albums {

    /** filesDir/albums.json · fetch 拉到新内容后写入 */
    internal fun cached(context: Context): File = File(context.filesDir, "albums.json")

    /** 远端 albums.json 地址 */
    internal val REMOTE: String get() = "${Endpoints.data}data/albums.json"

    /** 解析 albums.json 字符串为名录表 · 缺 albums 字段时抛 JSONException · 跳过无 name 的条目 */
    internal fun parse(jsonString: String): Map<String, AlbumMeta> {
        val obj = JSONObject(jsonString)
        // getJSONArray throws if "albums" is missing or not an array, while optJSONObject below
        // merely skips non-object entries.
        val arr = obj.getJSONArray("albums")
        val result = mutableListOf<Pair<String, AlbumMeta>>()
        for (i in 0 until arr.length()) {
            val a = arr.optJSONObject(i) ?: continue
            val name = a.optString("name")
            if (name.isEmpty()) continue
            val meta = AlbumMeta(
                name = name,
                cover = a.optString("cover").ifEmpty { null },
                desc = a.optString("desc").ifEmpty { null },
                rank = i,
                added = a.optString("added").ifEmpty { null }
            )
            result += name to meta
        }
        // For a duplicate name the last entry's metadata and rank win.
        return result.toMap()
    }

    /**
     * 尝试联网拉取最新名录。
     * - 200 且内容可解析、非空、与现有内容不同 → 写入 filesDir → 返回 true
     * - 网络错 / 非 200 / 解析失败或为空 / 内容未变 → 返回 false
     */
    suspend fun fetch(context: Context): Boolean = withContext(Dispatchers.IO) {
        try {
            val url = URL(REMOTE)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 20_000
            }
            try {
                // Only exactly 200 is accepted; returning here still runs the finally that
                // disconnects.
                if (conn.responseCode != 200) return@withContext false
                val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                // 解析失败或为空 → 不写盘
                val parsed = parse(text)
                if (parsed.isEmpty()) return@withContext false
                val target = cached(context)
                // 与现有内容（filesDir，缺失时用 assets）相同则不写盘
                val currentText = if (target.exists()) target.readText() else {
                    context.assets.open("albums.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
                }
                if (currentText == text) return@withContext false
                // The raw downloaded text is stored, not a re-serialised form.
                target.writeText(text)
                true
            } finally {
                conn.disconnect()
            }
        } catch (_: Throwable) {
            // Any failure, including a missing asset or a failed file write, yields false.
            false
        }
    }

    /**
     * 装载（无副作用）· 优先读 filesDir/albums.json · 缺失、损坏或为空时回落 assets/albums.json，
     * 再失败则返回空 Map。
     */
    fun load(context: Context): Map<String, AlbumMeta> {
        val cachedFile = cached(context)
        if (cachedFile.exists()) {
            // A parse failure or an empty map falls through to the asset copy.
            runCatching { parse(cachedFile.readText()) }.getOrNull()?.let {
                if (it.isNotEmpty()) return it
            }
            // 解析失败或为空 → 回落 assets · 不删 filesDir
        }
        // A missing or unparsable asset gives an empty map, so load itself never throws.
        return runCatching {
            context.assets.open("albums.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
                .let(::parse)
        }.getOrDefault(emptyMap())
    }
}
