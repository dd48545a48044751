/*
 * Holds the sermon-note catalogue in Compose-observable state, filled either from the cached
 * notes.json in app storage (load) or from the network (fetch). A fetched document is parsed
 * before it is cached, and it is published only when its text differs from the cache. Note bodies
 * are fetched one note at a time, with the cached copy as a fallback. books() regroups notes that
 * have audio into Book and Lesson entries by series.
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

/**
 * 听道笔记：data/notes.json 描述的 Markdown 笔记（带音频的可收听）。
 */
object SermonNotes {
    /**
     * fetch assigns this on the main thread, while load assigns it on whatever thread calls it.
     */
    var list by mutableStateOf(listOf<SermonNote>())
        private set

    /**
     * An entry is kept only if it is an object with a nonempty label and an audioUrl that
     * Endpoints.audioUrl maps to non-null; a missing array gives an empty list.
     */
    private fun alts(o: JSONObject): List<AudioAlt> {
        val a = o.optJSONArray("alts") ?: return emptyList()
        return (0 until a.length()).mapNotNull { i ->
            val x = a.optJSONObject(i) ?: return@mapNotNull null
            val url = Endpoints.audioUrl(x.optString("audioUrl").ifEmpty { null }) ?: return@mapNotNull null
            val label = x.optString("label"); if (label.isEmpty()) return@mapNotNull null
            AudioAlt(label, url, x.optDouble("dur", 0.0))
        }
    }

    /**
     * Calls mkdirs every time, so the first write into the folder does not fail.
     */
    private fun dir(context: Context) = File(context.filesDir, "sermon-notes").apply { mkdirs() }

    /**
     * Returns the body only on HTTP 200; any other status or any thrown exception yields null.
     */
    private fun get(url: String): String? = runCatching {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15000; conn.readTimeout = 20000
        try {
            if (conn.responseCode != 200) null
            else conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }.getOrNull()

    /** 解析 notes.json 到模型。 */
    internal fun parse(json: String): List<SermonNote> {
        // Throws if "notes" is absent, and callers catch this, so the current list stays
        // unchanged; missing string fields become empty strings.
        val notes = JSONObject(json).getJSONArray("notes")
        return (0 until notes.length()).mapNotNull { i ->
            val o = notes.optJSONObject(i) ?: return@mapNotNull null
            SermonNote(o.optString("id"), o.optString("title"), o.optString("speaker"), o.optString("date"),
                o.optString("series"), o.optString("summary"), o.optString("md"),
                o.optString("audio").ifEmpty { null }, o.optDouble("dur", 0.0), o.optString("added"), alts(o))
        }
    }

    /** 联网拉 notes.json 到缓存；有更新返回 true，失败或无变化返回 false。 */
    suspend fun fetch(context: Context): Boolean = withContext(Dispatchers.IO) {
        val json = get(Endpoints.data + "data/notes.json") ?: return@withContext false
        // Parsing before writing keeps an invalid download from replacing a good cache.
        val notes = runCatching { parse(json) }.getOrNull() ?: return@withContext false
        val file = File(dir(context), "notes.json")
        // Text identical to the cache counts as no update.
        if (file.exists() && file.readText() == json) return@withContext false
        file.writeText(json)
        withContext(Dispatchers.Main) { list = notes }
        true
    }

    /** 读本地缓存。 */
    fun load(context: Context) {
        val file = File(dir(context), "notes.json")
        if (!file.exists()) return
        val notes = runCatching { parse(file.readText()) }.getOrNull() ?: return
        list = notes
    }

    fun byId(id: String) = list.firstOrNull { it.id == id }

    /** 笔记 Markdown 正文：联网拉取并缓存；失败退回本地缓存。 */
    suspend fun text(context: Context, note: SermonNote): String? = withContext(Dispatchers.IO) {
        val file = File(dir(context), note.id + ".md")
        get(Endpoints.data + note.md)?.let { file.writeText(it); return@withContext it }
        if (file.exists()) return@withContext file.readText()
        null
    }

    /** 把带音频的笔记映射成「书」：按系列分组。 */
    fun books(): List<Book> = list
        .filter { it.audio != null }
        .groupBy { n -> n.series.ifEmpty { "听道笔记" } }
        .map { (name, ns) ->
            val sorted = ns.sortedBy { it.id }            // 按 id 排序
            // Dates are compared as strings, so "2023-05-01" and "2024-01-07" give the latter as
            // last; undated notes are skipped, and if all are undated both values are null.
            val dates = sorted.mapNotNull { it.date.ifEmpty { null } }.sorted()
            Book(name, "/笔记/$name/", "笔记", sorted.size, dates.lastOrNull(), dates.firstOrNull(),
                sorted.map { n ->
                    Lesson(lesson = n.title, date = n.date.ifEmpty { null }, teacher = n.speaker,
                        audioUrl = Endpoints.audioUrl(n.audio), fileUrl = null, videoUrl = null, displayLabel = null,
                        speakerLabel = n.speaker,
                        audioLabel = if (n.alts.isEmpty()) "中文" else "笔记朗读",
                        audioDur = n.dur, audioAlts = n.alts, noteId = n.id)
                })
        }
}
