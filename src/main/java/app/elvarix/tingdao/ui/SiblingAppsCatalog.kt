package app.elvarix.tingdao.ui

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * The sibling-apps catalogue, a single JSON file (apps.json). It is fetched from the server
 * and cached; offline it is read from the cache, else from a bundled asset.
 */
class SiblingAppsCatalog(
    /** Page labels as nested string maps: outer key, then field. */
    val page: Map<String, Map<String, String>>,
    val apps: List<SiblingApp>,
) {
    companion object {
        private const val REMOTE = "https://media.catalog-host.example/sibling-apps/apps.json"
        const val SELF_ID = "tingdao"

        /** REMOTE, unless the `endpoints` settings name another address under `siblingApps`. */
        private fun remote(context: Context): String = context.getSharedPreferences("endpoints", Context.MODE_PRIVATE)
            .getString("siblingApps", null) ?: REMOTE

        private fun cacheFile(context: Context): File = File(context.cacheDir, "sibling-apps.json")

        /**
         * Null on any failure: network error, timeout, non-200 status or unparsable body. Runs on
         * the IO dispatcher.
         */
        suspend fun fetchRemote(context: Context): SiblingAppsCatalog? = withContext(Dispatchers.IO) {
            runCatching {
                val conn = (URL(remote(context)).openConnection() as HttpURLConnection).apply {
                    // Eight-second connect and read limits; HTTP-level caching is off.
                    connectTimeout = 8_000; readTimeout = 8_000; useCaches = false
                }
                try {
                    if (conn.responseCode == 200) {
                        val body = conn.inputStream.bufferedReader().use { it.readText() }
                        // Cache the body only after it parses, so a bad response never overwrites
                        // a good cached copy.
                        parse(body)?.also { cacheFile(context).writeText(body) }
                    } else null
                } finally {
                    conn.disconnect()
                }
            }.getOrNull()
        }

        fun local(ctx: Context): SiblingAppsCatalog? {
            val cached = cacheFile(ctx)
            // A cache that fails to parse falls through to the bundled asset rather than returning
            // null.
            if (cached.exists()) parse(cached.readText())?.let { return it }
            return runCatching {
                ctx.assets.open("sibling-apps.json").bufferedReader().use { it.readText() }
            }.getOrNull()?.let { parse(it) }
        }

        /**
         * Null if the root or the apps array is missing or an app lacks an id; one bad entry
         * rejects the whole catalogue.
         */
        fun parse(text: String): SiblingAppsCatalog? = runCatching {
            val root = JSONObject(text)
            val pageObj = root.optJSONObject("page")
            val page = pageObj?.keys()?.asSequence()
                ?.associateWith { field -> pageObj.optJSONObject(field).toStringMap() }
                ?: emptyMap()
            val arr = root.getJSONArray("apps")
            val apps = (0 until arr.length()).map { i ->
                val a = arr.getJSONObject(i)
                SiblingApp(
                    id = a.getString("id"),
                    icon = a.optNonBlank("icon"),
                    name = a.optJSONObject("name").toStringMap(),
                    tagline = a.optJSONObject("tagline").toStringMap(),
                    googlePlay = a.optNonBlank("googlePlay"),
                    android = a.optNonBlank("android"),
                    web = a.optNonBlank("web"),
                )
            }
            SiblingAppsCatalog(page, apps)
        }.getOrNull()

        /** A JSONObject {lang: string} as a Map; empty for null. */
        private fun JSONObject?.toStringMap(): Map<String, String> =
            if (this == null) emptyMap()
            else keys().asSequence().associateWith { getString(it) }

        /**
         * optString yields an empty string for a missing key; blank values count as absent.
         */
        private fun JSONObject.optNonBlank(key: String): String? =
            optString(key).takeIf { it.isNotBlank() }

        /** Pick the Simplified Chinese line, else English, else the first one; empty when none. */
        fun pick(map: Map<String, String>?): String =
            map?.get("zh-CN") ?: map?.get("en") ?: map?.values?.firstOrNull().orEmpty()
    }
}
