/*
 * Keeps the sources JSON in Compose state and turns it into attribution notices for lessons. load
 * fills the state from the cached file, or from the bundled asset if the cache is missing or
 * unparsable. fetch may later replace both the cache and the state with a newer download. of and
 * introUrl read the state, so they return null until load or fetch has set it.
 */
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

object Sources {
    /**
     * Compose state, so UI reading of or introUrl recomposes when load or fetch replaces it.
     */
    private var data: JSONObject? by mutableStateOf(null)

    /** 缓存文件：联网拉取的 sources.json，优先于内置版 */
    internal fun cached(ctx: Context) = File(ctx.filesDir, "sources.json")

    /** 远程 sources.json 地址 */
    internal val REMOTE: String
        get() = Endpoints.data + "data/sources.json"

    /** 联网拉取最新 sources.json：成功且内容有变时写入缓存、即时生效并返回 true */
    suspend fun fetch(ctx: Context): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val conn = (URL(REMOTE).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 20_000
            }
            try {
                // A non-200 reply leaves the cache and state untouched.
                if (conn.responseCode != 200) return@withContext false
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                val parsed = JSONObject(text)
                if (!parsed.has("sources")) return@withContext false    // 校验，防误覆盖
                val file = cached(ctx)
                // Compares raw text, so a whitespace-only change still counts as changed and is
                // rewritten.
                val changed = !file.exists() || file.readText() != text
                if (changed) {
                    file.writeText(text)
                    // The state is assigned on the main thread, after the file write.
                    withContext(Dispatchers.Main) { data = parsed }     // 即时生效
                }
                changed
            } finally {
                // Also runs on the early false returns above.
                conn.disconnect()
            }
        }.getOrElse { false }   // 静默：网络失败不影响使用
    }

    /** 卡片未选中「英文原声」时返回来源简介 */
    fun introUrl(l: Lesson, alt: AudioAlt?): String? =
        if (alt?.label != "英文原声") of(l)?.intro else null

    /** 加载来源数据：优先缓存，其次内置 assets */
    fun load(ctx: Context) {
        val cached = cached(ctx)
        // A corrupt cache falls back to the asset, and if both fail the data becomes null.
        data = (if (cached.exists()) runCatching { JSONObject(cached.readText()) }.getOrNull() else null)
            ?: runCatching {
                JSONObject(ctx.assets.open("sources.json").bufferedReader().use { it.readText() })
            }.getOrNull()
    }

    fun of(l: Lesson): SourceNotice? {
        val d = data ?: return null
        // A lesson with no speaker, or a speaker that maps to a missing or empty name, gives no
        // notice.
        val speaker = d.optJSONObject("speakers")?.optString(l.speaker ?: return null)
            ?.ifEmpty { null } ?: return null
        val src = d.optJSONObject("sources")?.optJSONObject(speaker) ?: return null
        // Keyed by the audio URL's stem; a missing entry only leaves the sermon part null.
        val rec = d.optJSONObject("lessons")?.optJSONObject(audioStem(l.audioUrl))
        var notice = d.optString("notice").replace("{org}", src.optString("orgZh"))
        return SourceNotice(
            notice,
            src.optString("org"),
            src.optString("site"),
            src.optString("copyright"),
            src.optString("intro").ifEmpty { null }?.let { Endpoints.audioUrl(it) },
            rec?.let {
                OrigSermon(it.optString("t"), it.optString("s"), it.optString("d"), it.optString("u"))
            },
        )
    }
}
