package app.elvarix.tingdao.model

import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Timed transcripts for lessons, fetched per audio stem from the audio host
 *  and overlaid with user edits loaded per lesson id. */
object Transcripts {

    /** stem -> segments (empty list = looked, no transcript exists) */
    private val cache = SnapshotStateMap<String, List<TranscriptSeg>>()

    /** guards against firing the same fetch twice */
    private val loading = SnapshotStateMap<String, Boolean>()

    /** user edits per lesson id: start time in tenths of a second -> edit. See loadEdits(). */
    private val edits = SnapshotStateMap<String, Map<Long, Account.TranscriptEdit>>()

    /** Resolves an alternate audio URL for a lesson; when it returns one, the
     *  transcript stem is taken from it instead of the lesson's own audio URL. */
    var altUrl: (Lesson) -> String? = { null }

    /** Transcript key (audio stem) for a lesson, or null when the lesson has no
     *  transcript-backed audio or its resolved URL is not under /audio/. */
    fun keyFor(l: Lesson): String? {
        val url = l.audioUrl ?: ""
        val audioBacked = l.speakerName == "张三" ||
            l.audioAlts.isNotEmpty() ||
            url.contains("audio/hope/") ||
            url.contains("audio/macarthur/") ||
            url.contains("audio/notes/")
        if (!audioBacked) return null
        val route = altUrl(l)
        // An alternate route outside /audio/ means no transcript, even when the lesson's own audio
        // URL has one.
        if (route != null && !route.contains("/audio/")) return null
        return audioStem(route ?: l.audioUrl).ifEmpty { null }
    }

    fun isLoading(l: Lesson): Boolean = keyFor(l)?.let { loading[it] == true } ?: false

    /**
     * False both before load finishes and when no transcript exists.
     */
    fun has(l: Lesson): Boolean = !segments(l).isNullOrEmpty()

    /** Fetches `reading/<stem>.json` from the audio host once per stem. Any
     *  failure or non-200 response caches an empty list. */
    suspend fun load(lesson: Lesson) {
        val key = keyFor(lesson) ?: return
        // The loading flag is set before the suspending fetch, so a second call for the same stem
        // returns early instead of fetching again.
        if (cache.containsKey(key) || loading[key] == true) return
        loading[key] = true
        // The flag is cleared in finally, so a fetch cancelled with its caller can run again.
        try {
            val segs: List<TranscriptSeg> = withContext(Dispatchers.IO) {
                try {
                    // URLEncoder form-encodes spaces as '+', which a URL path would read as a literal
                    // plus, so spaces are re-encoded as %20.
                    val encoded = URLEncoder.encode(key, "UTF-8").replace("+", "%20")
                    val conn = URL("${Endpoints.audio}reading/$encoded.json")
                        .openConnection() as HttpURLConnection
                    conn.connectTimeout = 10_000
                    conn.readTimeout = 15_000
                    try {
                        if (conn.responseCode != 200) return@withContext emptyList()
                        val paras = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                            .optJSONArray("paras") ?: return@withContext emptyList()
                        // {s:float, t:text, h:1}
                        buildList {
                            for (i in 0 until paras.length()) {
                                val o = paras.optJSONObject(i) ?: continue
                                val text = o.optString("t")
                                // Blank paragraphs are dropped; only h == 1 sets the segment flag.
                                if (text.isNotBlank()) add(
                                    TranscriptSeg(o.optDouble("s", 0.0), text, null, null, o.optInt("h") == 1)
                                )
                            }
                        }
                    } finally { conn.disconnect() }
                } catch (e: Throwable) { emptyList<TranscriptSeg>() }
            }
            // Failures are cached as an empty list, so a stem that failed is not fetched again while
            // this object lives.
            cache[key] = segs
        } finally {
            loading[key] = false
        }
    }

    /** Loads the lesson's user edits and indexes them by start time in tenths
     *  of a second, so segments() can overlay them. */
    suspend fun loadEdits(lesson: Lesson, account: Account) {
        // Edits are keyed by start time rounded to tenths: s = 12.34 gives 123. segments() rounds
        // the same way, so 12.31 and 12.349 also match key 123.
        edits[lesson.id] = account.transcriptEdits(lesson.id).associateBy { Math.round(it.s * 10) }
    }

    /** Cached segments for the lesson, with user edits replacing the text of
     *  segments whose start time (in tenths of a second) matches an edit. */
    fun segments(l: Lesson): List<TranscriptSeg>? {
        val key = keyFor(l) ?: return null
        val txs = cache[key] ?: return null
        val lessonEdits = edits[l.id]
        if (lessonEdits.isNullOrEmpty()) return txs
        return txs.map { t ->
            val tenths = Math.round(t.s * 10)
            lessonEdits[tenths]?.let { t.copy(t = it.body, by = it.by, v = it.version) } ?: t
        }
    }
}
