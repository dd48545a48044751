package app.elvarix.tingdao.model

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The speaker table (name, avatar, full name, pastor flag and info), persisted to
 * `filesDir/speakers.json` and keyed by display name.
 *
 * [fetch] GETs `data/speakers.json` from the data endpoint. If it parses and contains at least
 * one row, it overwrites `filesDir/speakers.json` and updates the state. Network and parse
 * failures are silent.
 */
object Speakers {

    data class Row(
        val name: String,
        val avatar: String,
        val full: String?,
        val noPastor: Boolean,
        val info: String?,
    )

    /** Pairs of display name and avatar. */
    var table: List<Pair<String, String>>? by mutableStateOf(null, neverEqualPolicy())
        private set

    /**
     * With neverEqualPolicy, every assignment notifies readers, even when the new list equals the
     * old one.
     */
    var rows: List<Row>? by mutableStateOf(null, neverEqualPolicy())
        private set

    // MARK: - Persisted

    private fun file(context: Context): File = File(context.filesDir, "speakers.json")

    /** Loads the table from disk, if a non-empty one was saved there. */
    fun load(context: Context) {
        val f = file(context)
        if (!f.exists()) return
        val parsed = runCatching { parse(f.readText()) }.getOrNull() ?: return
        // An empty saved table leaves any earlier state untouched.
        if (parsed.isNotEmpty()) {
            table = parsed.map { it.name to it.avatar }
            rows = parsed
        }
    }

    private fun parse(jsonText: String): List<Row> {
        val obj = JSONObject(jsonText)
        val arr = obj.getJSONArray("speakers")
        return (0 until arr.length()).mapNotNull { i ->
            val r = arr.optJSONObject(i) ?: return@mapNotNull null
            // Rows with no name or avatar are dropped; optString returns an empty string for a
            // missing key, so empty counts as absent.
            val name = r.optString("name").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            val avatar = r.optString("avatar").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            Row(
                name = name,
                avatar = avatar,
                full = r.optString("full").takeIf { it.isNotEmpty() },
                noPastor = r.optBoolean("noPastor"),
                info = r.optString("info").takeIf { it.isNotEmpty() },
            )
        }
    }

    // MARK: - Lookups

    /** The full entry for a display name, or null. */
    fun full(n: String): String? {
        // If names repeat, the first matching row wins.
        return rows?.firstOrNull { it.name == n }?.full
    }

    /** The info line for a display name, or null. */
    fun info(n: String): String? {
        return rows?.firstOrNull { it.name == n }?.info
    }

    /** True when [n] is flagged as not-a-pastor. */
    fun noPastor(n: String): Boolean {
        // False when no table is loaded or the name is unknown.
        return rows?.any { it.name == n && it.noPastor } == true
    }

    // MARK: - Fetch

    /** Pulls a table from the data endpoint, validates, persists, and updates state. Silent on
     *  network and parse failures. */
    suspend fun fetch(context: Context) {
        withContext(Dispatchers.IO) {
            val text = runCatching {
                val url = URL("${Endpoints.data}data/speakers.json")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000
                    readTimeout = 20_000
                }
                try {
                    // A non-200 status counts as a failure: nothing is saved and the state is left
                    // unchanged.
                    if (conn.responseCode != 200) return@runCatching null
                    conn.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    conn.disconnect()
                }
            }.getOrNull() ?: return@withContext
            val parsed = runCatching { parse(text) }.getOrNull()
            if (parsed.isNullOrEmpty()) return@withContext
            // Writes the raw text only after it parsed into at least one row, so a failed or empty
            // response never replaces the saved table.
            file(context).writeText(text)
            // Table and rows are assigned together on the main thread.
            withContext(Dispatchers.Main) {
                table = parsed.map { it.name to it.avatar }
                rows = parsed
            }
        }
    }
}
