/*
 * Serves a web front end to a WebView from either a downloaded bundle in app storage or the
 * assets/web snapshot, and replaces that bundle from a remote manifest. On construction, bootstrap
 * reads the built-in manifest and active.json to decide whether a stored bundle stays active.
 * check queues update work on one background thread, where doUpdate fetches the manifest, fills a
 * staging directory file by file from local copies or downloads, then moves it into bundles and
 * rewrites active.json. Only after that does it switch activeDir. handle reads activeDir while the
 * worker may be replacing it, so activeDir and currentBundleId are volatile and change only once a
 * bundle is complete on disk.
 */
package app.elvarix.tingdao

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader.PathHandler
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Web 前端热更新 (OTA)
 *
 * APP 自带一份构建时快照(assets/web/)作为「冷基座」,热更新把新前端文件下载到
 * 内部存储并切换激活。文件经由 WebViewAssetLoader 的自定义 PathHandler 提供给 WebView。
 *
 * ## SHA 哈希复用 —— 「只下载变化文件」
 * 每次热更新,PackStore 解析新版 manifest.files[],对每个文件:
 *  1. 先在「当前生效包」中按相对路径找同名同大小文件,算 SHA-256,相符则**复用本地文件**,
 *     不发网络请求;
 *  2. 再回退到 assets 冷基座校验;
 *  3. 两处都不匹配才下载,并校验 SHA-256/大小;校验失败则中止更新。
 *
 * 磁盘结构: filesDir/pack_store/
 *   bundles/{bundleId}/...   多文件包(app-shell.html 或 index.html 为入口)
 *   active.json              {bundleId, builtAt, installedOnBuiltinId}
 */
class PackStore(private val context: Context) : PathHandler {
    /**
     * Both directories are created at construction, so bundlesRoot already exists when a staging
     * directory is renamed into it.
     */
    private val storeRoot = File(context.filesDir, "pack_store").apply { mkdirs() }
    private val bundlesRoot = File(storeRoot, "bundles").apply { mkdirs() }
    private val activeFile = File(storeRoot, "active.json")

    /**
     * One thread serialises every update, so two checks never build staging directories or rewrite
     * active.json at the same time.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Read by handle and openFromHot on request threads and replaced by the worker, hence
     * volatile.
     */
    @Volatile private var activeDir: File? = null      // null = 走冷基座
    /**
     * Filled by bootstrap from the bundled manifest; if that asset is missing or unparsable, the
     * defaults "builtin" and 0 remain.
     */
    private var builtinId = "builtin"
    private var builtinBuiltAt = 0L
    @Volatile var currentBundleId: String = "builtin"
        private set
    /**
     * Set only after a manifest has been fetched and parsed, so a network failure does not start
     * the throttle window.
     */
    @Volatile private var lastCheckMs = 0L
    /** Where the manifest and the pack's files are fetched from; [PROD_BASE] unless a caller points it elsewhere. */
    @Volatile var base: String = PROD_BASE

    init {
        bootstrap()
    }

    private fun bootstrap() {
        runCatching {
            val m = JSONObject(context.assets.open("web/pack-manifest.json").bufferedReader().use { it.readText() })
            builtinId = m.optString("bundleId", "builtin")
            builtinBuiltAt = m.optLong("builtAt", 0)
        }
        currentBundleId = builtinId
        if (!activeFile.isFile) return
        val a = runCatching { JSONObject(activeFile.readText()) }.getOrNull() ?: return
        val bid = a.optString("bundleId", "")
        val builtAt = a.optLong("builtAt", 0)
        val withBuiltin = a.optString("installedOnBuiltinId", "")
        // A missing or malformed id returns early without deleting active.json; the cold base is
        // served.
        if (!isValidId(bid)) return
        // 防回退:热包须与基座 id 不同,且与当前基座同代(installedOnBuiltinId==builtinId)或比基座新,
        // 否则丢弃,落回基座。
        val newer = bid != builtinId
        // Example: base builtAt 100, hot bundle builtAt 150 installed on another base id gives
        // sameGen true and it is kept; with builtAt 90 it is dropped.
        val sameGen = (withBuiltin == builtinId) || (builtinBuiltAt < builtAt)
        if (newer && sameGen) {
            val dir = File(bundlesRoot, bid)
            // 完整性校验:入口文件必须存在
            if ((File(dir, "app-shell.html").isFile || File(dir, "index.html").isFile)
                && File(dir, "app.js").isFile) {
                activeDir = dir
                currentBundleId = bid
            } else {
                // Only active.json is removed here; the incomplete directory remains until a later
                // pruneBundles call.
                activeFile.delete()
            }
        } else {
            activeFile.delete()           // 陈旧热包 / 降级情形:丢弃,落回基座
            pruneBundles(null)
        }
    }

    // ───────────── 后台更新 ─────────────

    /** 检查热更新,串行于后台线程;非手动且距上次检查不足间隔时跳过。结果经 onResult 回调主线程。 */
    fun check(manual: Boolean, onResult: ((JSONObject) -> Unit)?) {
        worker.execute {
            // The throttle is tested again on the worker, so a non-manual check queued behind one
            // that just finished is skipped; manual checks always run.
            if (!manual && System.currentTimeMillis() - lastCheckMs < CHECK_EVERY_MS) return@execute
            val result = performUpdate(manual)
            // With a null callback the result is simply discarded.
            if (onResult != null) mainHandler.post { onResult(result) }
        }
    }

    /** 距上次检查 ≥ interval 才查。 */
    fun maybeCheck(onResult: ((JSONObject) -> Unit)?) {
        // Cheap pre-check on the caller's thread that avoids queueing work; check repeats it on
        // the worker.
        if (System.currentTimeMillis() - lastCheckMs < CHECK_EVERY_MS) return
        check(false, onResult)
    }

    private fun performUpdate(manual: Boolean): JSONObject {
        // Captured once so the whole update compares and reuses against the same bundle.
        val baseBundleId = currentBundleId
        val baseDirSnapshot = activeDir
        return try {
            doUpdate(manual, baseBundleId, baseDirSnapshot)
        } catch (e: Exception) {
            Log.w(TAG, "pack update failed: ${e.message}")
            // Any exception, including the error() calls in doUpdate, becomes status "error" with
            // the unchanged bundle id; "network" is used when the exception has no message.
            JSONObject()
                .put("type", "update").put("channel", "pack").put("status", "error")
                .put("bundleId", baseBundleId).put("message", e.message ?: "network")
                .put("manual", manual)
        }
    }

    private fun doUpdate(manual: Boolean, baseBundleId: String, baseDirSnapshot: File?): JSONObject {
        // 1 拉版本 manifest(本身无 SHA 校验;完整性靠 schema+bundleId 形制 + 下文逐文件 SHA-256)
        val manifestUrl = "${base}pack-manifest.json"
        val manifestBytes = fetchBytes(manifestUrl, timeoutRead = 15_000)
        val manifest = JSONObject(String(manifestBytes, Charsets.UTF_8))
        lastCheckMs = System.currentTimeMillis()

        // error() throws IllegalStateException, which performUpdate turns into an error result.
        if (manifest.optInt("schemaVersion", 0) != 1) error("热更清单格式无效")
        val remoteId = manifest.optString("bundleId", "")
        val files = manifest.optJSONArray("files")
        if (!isValidId(remoteId) || files == null || files.length() == 0) {
            error("热更清单格式无效")
        }

        // 2 协议闸：host 协议不足 → 需整包换 APK
        val minHost = manifest.optInt("hostProtocol", SUPPORTED_HOST_PROTOCOL)
        if (minHost > SUPPORTED_HOST_PROTOCOL) {
            return JSONObject()
                .put("type", "update").put("channel", "pack").put("status", "latest")
                .put("bundleId", baseBundleId).put("hostUpgradeNeeded", true).put("manual", manual)
        }

        val remoteBuiltAt = manifest.optLong("builtAt", 0)
        // 防回退闸:与当前包同 id 即为最新;非手动、走冷基座且远端 builtAt 落在 [1, 基座 builtAt) 内时也跳过。
        val isNewer = (remoteId != baseBundleId) && (manual || baseDirSnapshot != null
            || remoteBuiltAt < 1 || remoteBuiltAt >= builtinBuiltAt)
        if (!isNewer) {
            return JSONObject()
                .put("type", "update").put("channel", "pack").put("status", "latest")
                .put("bundleId", baseBundleId).put("manual", manual)
        }
        // 远端即基座版本:丢弃热包,落回冷基座
        val isRollback = remoteId == builtinId
        // Reverting to the base reads no files, so every manifest entry is reported as reused.
        if (isRollback) {
            activeFile.delete()
            activeDir = null
            currentBundleId = builtinId
            pruneBundles(null)
            return JSONObject()
                .put("type", "update").put("channel", "pack").put("status", "applied")
                .put("bundleId", builtinId).put("downloadedFiles", 0)
                .put("reusedFiles", files.length()).put("manual", manual)
        }

        // 3 SHA 哈希复用式增量下载（staging）
        var downloaded = 0
        var reused = 0
        // A random name keeps each attempt's staging separate; the finally block removes it on
        // success or failure.
        val staging = File(storeRoot, "staging-${UUID.randomUUID()}").apply { mkdirs() }
        try {
            for (i in 0 until files.length()) {
                val f = files.getJSONObject(i)
                val path = f.getString("path")
                // Lowercased to match the lowercase hex produced by sha256Hex.
                val sha = f.getString("sha256").lowercase(Locale.ROOT)
                val size = f.getInt("size")
                // Missing path, sha256 or size keys make getString/getInt throw, aborting the
                // whole update.
                if (!isSafeRelPath(path) || size < 0) error("非法路径: $path")
                val dest = File(staging, path)
                dest.parentFile?.mkdirs()

                // 3a 先对齐「当前生效包/冷基座」校验复用（零网络）
                val local = reusableBytes(path, size, sha, baseDirSnapshot)
                if (local != null) {
                    dest.writeBytes(local)
                    reused++
                } else {
                    // 3b 本地无对齐 → 下载 + 校验大小与 SHA-256
                    val url = "$base$path?v=${sha.take(8)}"
                    val bytes = fetchBytes(url, timeoutRead = 35_000)
                    // A size or hash mismatch aborts; the active bundle is untouched and staging
                    // is deleted in finally.
                    if (bytes.size != size || sha256Hex(bytes) != sha) error("文件 SHA-256 校验失败: $path")
                    dest.writeBytes(bytes)
                    downloaded++
                }
            }
            // 4 入口文件门禁 + 落 manifest 自身
            if (!File(staging, "app-shell.html").isFile && !File(staging, "index.html").isFile)
                error("核心入口文件缺失")
            if (!File(staging, "app.js").isFile) error("核心入口文件缺失")
            // The remote manifest is stored alongside the files so handle can serve
            // pack-manifest.json from the hot bundle.
            File(staging, "pack-manifest.json").writeBytes(manifestBytes)

            // 5 切换
            val target = File(bundlesRoot, remoteId)
            // remoteId always differs from the current bundle here, so this only clears a stale
            // directory of the same id and never the one being served.
            if (target.exists()) target.deleteRecursively()
            // When rename fails, copying and then deleting gives the same result.
            if (!staging.renameTo(target)) {
                staging.copyRecursively(target); staging.deleteRecursively()
            }
            val active = JSONObject()
                .put("bundleId", remoteId)
                .put("builtAt", manifest.optLong("builtAt", System.currentTimeMillis()))
                .put("installedOnBuiltinId", builtinId)
            // Writing to a temporary file and renaming avoids leaving a half-written active.json;
            // if the rename fails it is written in place.
            val tmp = File(storeRoot, "active.json.tmp")
            tmp.writeText(active.toString())
            if (!tmp.renameTo(activeFile)) { activeFile.writeText(active.toString()); tmp.delete() }
            // Switched only after the bundle directory and active.json are both in place.
            activeDir = target
            currentBundleId = remoteId
            // Deletes every other bundle directory, including the previously active one.
            pruneBundles(remoteId)
            Log.i(TAG, "applied $remoteId (downloaded=$downloaded reused=$reused)")
            return JSONObject()
                .put("type", "update").put("channel", "pack").put("status", "applied")
                .put("bundleId", remoteId).put("downloadedFiles", downloaded)
                .put("reusedFiles", reused).put("manual", manual)
        } finally {
            if (staging.exists()) staging.deleteRecursively()
        }
    }

    /** 本地复用:在 当前生效包 dir → assets 冷基座 中找路径+大小+SHA-256 全中的字节,否则 null。 */
    private fun reusableBytes(path: String, size: Int, sha: String, baseDirSnapshot: File?): ByteArray? {
        // The size check runs before reading, so files of the wrong length are never hashed.
        if (baseDirSnapshot != null) {
            val f = File(baseDirSnapshot, path)
            if (f.isFile && f.length() == size.toLong()) {
                val bytes = runCatching { f.readBytes() }.getOrNull()
                if (bytes != null && sha256Hex(bytes) == sha) return bytes
            }
        }
        // A missing asset yields null, so the file is downloaded.
        val ab = runCatching { context.assets.open("web/$path").use { it.readBytes() } }.getOrNull()
            ?: return null
        if (ab.size == size && sha256Hex(ab) == sha) return ab
        return null
    }

    private fun pruneBundles(keep: String?) {
        // With keep null every bundle directory is deleted.
        bundlesRoot.listFiles()?.forEach { if (it.name != keep) it.deleteRecursively() }
    }

    private fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Two lowercase hex characters per byte, giving 64 characters for SHA-256.
        return digest.joinToString("") { "%02x".format(it) }
    }

    // ───────────── WebView PathHandler:把磁盘/asset 喂给 WebView ─────────────

    override fun handle(path: String): WebResourceResponse? {
        var rel = path
        // "", "/" and "index.html" all resolve to the shell page.
        if (rel.isEmpty() || rel == "/" || rel == "index.html") rel = "app-shell.html"
        // Leading slashes are stripped, so "/index.html" becomes "index.html" and is mapped on the
        // next line.
        while (rel.startsWith("/")) rel = rel.substring(1)
        if (rel == "index.html") rel = "app-shell.html"     // index.html 入口一律映射到 app-shell.html
        // Example: "docs/" becomes "docs/index.html".
        if (rel.endsWith("/")) rel = rel + "index.html"     // 目录默认页
        // /api/* 与 /mcp* 不由本地包提供,返回 null
        if (rel.startsWith("api/") || rel == "mcp" || rel.startsWith("mcp/")) return null
        if (!isSafeRelPath(rel)) return null                // 防路径穿越

        // The hot bundle wins; any file it lacks is taken from the assets base.
        var stream = openFromHot(rel) ?: openFromBuiltin(rel)
        var servedRel = rel
        if (stream == null) {
            // 目录路由 fallthrough:无扩展名时按目录解析 index
            if (!rel.contains('.')) {
                // Example: "settings" with no dot is retried as "settings/index.html".
                val dirIdx = "$rel/index.html"
                stream = openFromHot(dirIdx) ?: openFromBuiltin(dirIdx)
                servedRel = dirIdx
            }
            if (stream == null) {
                // app-shell.html 缺失时回退到 index.html
                stream = if (rel == "app-shell.html") (openFromHot("index.html") ?: openFromBuiltin("index.html")) else null
                if (stream == null) return null
                // servedRel stays "app-shell.html", so the fallback page still gets text/html and
                // no-store.
                servedRel = rel
            }
        }

        val ext = servedRel.substringAfterLast('.', "").lowercase(Locale.ROOT)
        val mime = MIME[ext] ?: "application/octet-stream"
        // Only text types get a charset; binary types get null.
        val charset = if (ext in TEXT_EXTS) "utf-8" else null
        // HTML, version.json and the manifest are never cached, so a newly switched bundle is
        // picked up; other files may be cached for an hour.
        val cache = when {
            ext == "html" || servedRel == "data/v2/version.json" ||
                servedRel == "pack-manifest.json" -> "no-store, no-cache"
            else -> "private, max-age=3600"
        }
        return WebResourceResponse(mime, charset, 200, "OK",
            mapOf("Cache-Control" to cache), stream)
    }

    private fun openFromBuiltin(rel: String): InputStream? =
        runCatching { ByteArrayInputStream(context.assets.open("web/$rel").use { it.readBytes() }) }.getOrNull()

    private fun openFromHot(rel: String): InputStream? {
        val dir = activeDir ?: return null
        val root = runCatching { dir.canonicalPath }.getOrNull() ?: return null
        val f = File(dir, rel)
        val p = runCatching { f.canonicalPath }.getOrNull() ?: return null
        // Comparing canonical paths rejects any file that resolves outside the bundle directory,
        // for example through a symbolic link.
        if (!p.startsWith(root + File.separator) || !f.isFile) return null
        return runCatching { f.inputStream() }.getOrNull()
    }

    // ───────────── helpers ─────────────

    /**
     * 带重试 + HTTP 跳转的 GET。手动处理 3xx(最多 3 跳),失败重试 1 次。
     */
    private fun fetchBytes(url: String, timeoutRead: Int): ByteArray {
        var lastErr: Exception? = null
        var attempt = 0
        // At most two attempts, with 800 ms between them.
        while (attempt < 2) {
            attempt++
            try {
                var cur = url
                var hops = 0
                while (true) {
                    val c = URL(cur).openConnection() as HttpURLConnection
                    // Each hop's connection is disconnected in finally: on a redirect, an error
                    // status or a failed read alike.
                    try {
                        c.connectTimeout = 15_000
                        c.readTimeout = timeoutRead
                        c.useCaches = false
                        // Redirects are followed by hand so the hop count can be capped: a fourth
                        // redirect fails the attempt.
                        c.instanceFollowRedirects = false
                        c.setRequestProperty("Cache-Control", "no-cache")
                        val code = c.responseCode
                        if (code in 300..399) {
                            val loc = c.getHeaderField("Location")
                            if (loc.isNullOrBlank() || hops >= 3) error("HTTP $code")
                            // A relative Location is resolved against the current URL.
                            cur = URL(URL(cur), loc).toString()
                            hops++
                            continue
                        }
                        if (code !in 200..299) error("HTTP $code")
                        // The return still runs the finally block, so the connection is
                        // disconnected after reading.
                        return c.inputStream.use { it.readBytes() }
                    } finally { c.disconnect() }
                }
            } catch (e: Exception) {
                lastErr = e
                if (attempt < 2) Thread.sleep(800)
            }
        }
        // After two failed attempts lastErr holds the last exception, which is rethrown.
        throw lastErr ?: error("network")
    }

    /** 禁止空路径、绝对路径、.. 与反斜杠(防目录逃逸)。 */
    private fun isSafeRelPath(path: String): Boolean =
        path.isNotEmpty() && !path.startsWith("/") && !path.contains("..") && !path.contains("\\")

    /** bundleId 形制校验:1–64 位字母数字、- 或 _。 */
    private fun isValidId(s: String): Boolean =
        s.isNotEmpty() && s.length <= 64 && s.all { it.isLetterOrDigit() || it == '-' || it == '_' }

    companion object {
        private const val TAG = "TingdaoPackStore"
        const val PROD_BASE = "https://packs.example/"
        /**
         * 30 × 60 × 1000 = 1,800,000 ms between automatic checks.
         */
        private const val CHECK_EVERY_MS = 30 * 60 * 1000L   // 30 分钟最多查一次
        const val SUPPORTED_HOST_PROTOCOL = 1                // APK 自带契约版本；manifest 要求更高则需整包

        private val MIME = mapOf(
            "html" to "text/html", "js" to "text/javascript", "mjs" to "text/javascript",
            "css" to "text/css", "json" to "application/json",
            "webmanifest" to "application/manifest+json", "svg" to "image/svg+xml",
            "png" to "image/png", "webp" to "image/webp",
            "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "ico" to "image/x-icon",
            "ttf" to "font/ttf", "woff2" to "font/woff2",
            "m4a" to "audio/mp4", "mp3" to "audio/mpeg", "txt" to "text/plain",
        )
        /**
         * Extensions listed here get a utf-8 charset in handle.
         */
        private val TEXT_EXTS = setOf("html", "js", "mjs", "css", "json", "webmanifest", "svg", "txt")
    }
}
