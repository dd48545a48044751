package app.elvarix.tingdao.model

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Resilient endpoint selection.
 *
 * Each audience has an ordered candidate list. The active host for each role
 * is the FIRST candidate that passes a health probe. Built-in lists make the
 * app work with zero network; [refresh] re-picks (and updates the cached
 * lists from the published endpoints.json).
 */
object Endpoints {

    /** The four audiences, in `Endpoints.<role>` accessor terms. */
    enum class Role(val key: String, val builtin: List<String>) {
        AUDIO("audio", listOf("https://audio.host.example/", "https://audio-mirror.host.example/")),
        DATA ("data",  listOf("https://main.host.example/")),
        MEDIA("media", listOf("https://media.host.example/", "https://media-mirror.host.example/")),
        SYNC ("sync",  listOf("https://main.host.example/api/", "https://sync.host.example/api/")),
    }

    private const val PREFS = "endpoints"
    /** Liveness probe path, relative to the host. */
    private const val PROBE_PATH = "healthz.txt"

    /** Chosen host per role. Seeded from cache, then re-picked by [refresh]. */
    private val chosen = mutableMapOf<Role, String>()

    /** Base that relative audio paths resolve against. */
    @Volatile var audio: String = Role.AUDIO.builtin[0]
        private set

    /** Base for the data host (also serves endpoints.json). */
    @Volatile var data: String = Role.DATA.builtin[0]
        private set

    /** Base that relative artwork paths resolve against. */
    @Volatile var media: String = Role.MEDIA.builtin[0]
        private set

    /** Base for the sync API. */
    @Volatile var sync: String = Role.SYNC.builtin[0]
        private set

    /**
     * Resolve a remote asset reference to a fetchable URL. Absolute
     * `http(s)://` passes through untouched; anything else is relative
     * to [audio].
     */
    fun audioUrl(stored: String?): String? {
        val s = stored?.trim().orEmpty()
        if (s.isEmpty()) return null
        return if (s.startsWith("http://") || s.startsWith("https://")) s
        else audio + s.trimStart('/')
    }

    /** Load the last-good picks from the cache. */
    fun init(context: Context) {
        val prefs = prefs(context)
        for (role in Role.entries) {
            // Empty cached strings are skipped, so publish falls back to the built-in default.
            prefs.getString(hostKey(role), null)?.takeIf { it.isNotEmpty() }?.let { chosen[role] = it }
        }
        publish()
    }

    /**
     * Re-pick every role from its ordered candidates, and refresh the cached
     * candidate lists from the published endpoints.json when it can be
     * fetched. Returns true if the audio host changed.
     */
    suspend fun refresh(context: Context): Boolean {
        val audioBefore = audio
        // This first pass lets `data` move to a live host before endpoints.json is fetched from
        // it.
        pickAll(context)        // with last-known orders
        fetchList(context)      // best-effort remote refresh
        pickAll(context)        // re-pick with any newly discovered candidates
        // True only if the host after both passes differs from the one before refresh.
        return audio != audioBefore
    }

    private suspend fun pickAll(context: Context) = coroutineScope {
        Role.entries.map { role -> async { role to pick(context, role) } }
            .forEach { deferred ->
                val (role, chosenHost) = deferred.await()
                // A null pick (no candidate live) keeps the previous choice and its cached value.
                chosenHost?.let {
                    chosen[role] = it
                    prefs(context).edit().putString(hostKey(role), it).apply()
                }
            }
        publish()
    }

    /** Copy the chosen hosts (or the built-in defaults) into the published fields. */
    private fun publish() {
        audio = chosen[Role.AUDIO] ?: Role.AUDIO.builtin[0]
        data = chosen[Role.DATA] ?: Role.DATA.builtin[0]
        media = chosen[Role.MEDIA] ?: Role.MEDIA.builtin[0]
        sync = chosen[Role.SYNC] ?: Role.SYNC.builtin[0]
    }

    /** First candidate that probes live for [role], else null (keep current). */
    private suspend fun pick(context: Context, role: Role): String? = coroutineScope {
        val candidates = candidates(context, role)
        if (candidates.isEmpty()) return@coroutineScope null

        val up = candidates.map { upstream -> async { probe(upstream, role) } }.map { it.await() }
        // Probes run in parallel, but the pick follows list order, so an earlier live candidate
        // wins even when a later one answers first.
        return@coroutineScope candidates.indices.firstOrNull { up[it] }?.let { candidates[it] }
    }

    /** Ordered candidates for a role: remote-refreshed order first, built-ins appended. */
    internal fun candidates(context: Context, role: Role): List<String> {
        val ordered = prefs(context).getString(orderKey(role), null)
            ?.split("\n")?.filter { it.isNotBlank() }
            .orEmpty()
        return (ordered + role.builtin)
            .map { normalized(it) }
            .distinct()
    }

    internal fun normalized(url: String): String {
        val t = url.trim()
        return if (t.endsWith("/") || t.isEmpty()) t else "$t/"
    }

    internal suspend fun probe(base: String, role: Role): Boolean = withContext(Dispatchers.IO) {
        try {
            if (role == Role.SYNC) {
                // GET the health endpoint and assert a real JSON `ok`, never bare 200.
                val conn = (URL(base + "health").openConnection() as HttpURLConnection)
                    .apply {
                        requestMethod = "GET"
                        connectTimeout = 5000; readTimeout = 5000; useCaches = false
                    }
                try {
                    if (conn.responseCode != 200) return@withContext false
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    // A missing or non-boolean `ok` reads as false; a body that is not JSON throws
                    // and is caught below as not live.
                    JSONObject(body).optBoolean("ok")
                } finally { conn.disconnect() }
            } else {
                val conn = (URL(base + PROBE_PATH).openConnection() as HttpURLConnection)
                    .apply {
                        requestMethod = "HEAD"   // cheap — no body download
                        connectTimeout = 6000; readTimeout = 6000; useCaches = false
                    }
                try {
                    // Any status below 500 counts as live, so a 404 for the probe file still
                    // selects the host; only 5xx, timeouts and connection failures reject it.
                    conn.responseCode < 500
                } finally { conn.disconnect() }
            }
        } catch (_: Throwable) {
            // Any failure, including a malformed URL, counts as not live.
            false
        }
    }

    internal suspend fun fetchList(context: Context) = withContext(Dispatchers.IO) {
        try {
            // This uses whichever data host the first pickAll published.
            val conn = (URL(data + "endpoints.json").openConnection() as HttpURLConnection)
                .apply { connectTimeout = 10000; readTimeout = 10000; useCaches = false }
            val body = try {
                if (conn.responseCode != 200) return@withContext
                conn.inputStream.bufferedReader().use { it.readText() }
            } finally { conn.disconnect() }
            val roles = JSONObject(body).getJSONObject("roles")
            for (role in Role.entries) {
                val arr = roles.optJSONObject(role.key)
                    ?.optJSONArray("candidates") ?: continue
                val list = (0 until arr.length())
                    .map { normalized(arr.getString(it)) }
                    .filter { it.isNotBlank() }
                // An empty or missing candidates array leaves that role's cached order as it was.
                if (list.isNotEmpty()) {
                    prefs(context).edit()
                        .putString(orderKey(role), list.joinToString("\n"))
                        .apply()
                }
            }
        } catch (_: Throwable) { /* best-effort — built-ins/cache still stand */ }
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun hostKey(role: Role) = "host.${role.key}"
    private fun orderKey(role: Role) = "order.${role.key}"
}
