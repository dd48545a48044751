/*
 * Checks a remote JSON file for a newer version code, offers an update dialog, and can download
 * and install the new APK inside the app. check does the network work on a background thread and
 * returns to the UI thread for every toast and dialog. It compares the remote versionCode with the
 * installed one and, for silent checks, with the code the user last skipped, which is kept in
 * SharedPreferences. download saves the APK under cacheDir/apk, posts progress, and confirms the
 * file with archiveCode before install hands it to the system installer. If there is no APK URL or
 * the download fails, openPage sends the user to the download page instead.
 */
package app.elvarix.tingdao

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import app.elvarix.tingdao.model.Endpoints
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

object UpdateChecker {
    /**
     * SharedPreferences file holding one long under KEY_SKIPPED: the remote versionCode the user
     * dismissed with "以后再说".
     */
    private const val PREFS = "update_check"
    private const val KEY_SKIPPED = "skipped_code"
    /**
     * Subdirectory of cacheDir. check deletes it when no newer version exists, and download
     * empties it before each fetch, so at most one APK is kept.
     */
    private const val APK_DIR = "apk"

    private const val MIN_INTERVAL_MS = 6L * 60 * 60 * 1000
    /**
     * Held only in memory, so it starts at 0 in each new process and the first throttled call
     * always checks.
     */
    @Volatile private var lastCheck = 0L

    /**
     * Built again on each access, so it always follows the current value of Endpoints.media.
     */
    private val versionUrl: String get() = Endpoints.media + "version.json"

    /** manual=true：手动检查，要给反馈（哪怕是"已是最新"）；false 静默检查 */
    fun check(activity: Activity, manual: Boolean = false) {
        Thread {
            // 手动检查时加时间戳参数，绕过缓存
            val url = if (manual) "$versionUrl?t=${System.currentTimeMillis()}" else versionUrl
            // Any failure here gives null and ends the thread, with a toast only for manual
            // checks. That covers a failed connect, an HTTP error status (reading inputStream
            // throws) and text that is not valid JSON.
            val json = runCatching {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 8_000; conn.readTimeout = 8_000; conn.useCaches = false
                try { JSONObject(conn.inputStream.bufferedReader().readText()) }
                finally { conn.disconnect() }
            }.getOrNull() ?: run {
                if (manual) activity.runOnUiThread {
                    if (!activity.isFinishing && !activity.isDestroyed)
                        Toast.makeText(activity, "检查更新失败，请检查网络后再试", Toast.LENGTH_SHORT).show()
                }
                return@Thread
            }

            // A missing or non-numeric versionCode reads as 0, so it falls into the up-to-date
            // branch whenever the installed code is 0 or more.
            val remoteCode = json.optLong("versionCode", 0)
            val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            if (remoteCode <= currentCode(activity)) {
                // 已是最新版 → 清掉缓存的 APK，手动检查给个明确提示
                File(activity.cacheDir, APK_DIR).deleteRecursively()
                if (manual) activity.runOnUiThread {
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        // The versionName lookup may fail or return null, and then the toast shows
                        // an empty version.
                        val ver = runCatching {
                            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
                        }.getOrNull() ?: ""
                        Toast.makeText(activity, "当前已是最新版本 v$ver，讲道目录已同步", Toast.LENGTH_SHORT).show()
                    }
                }
                return@Thread
            }
            // 自动检查：用户这个版本点过"以后再说"就别再打扰；手动检查必须有反馈
            if (!manual && remoteCode == prefs.getLong(KEY_SKIPPED, 0)) return@Thread

            val version = json.optString("version")
            val notes = json.optString("notes")
            val pageUrl = json.optString("downloadUrl")
            val apkUrl = json.optString("apkUrl")

            activity.runOnUiThread {
                // 异步线程回来才 show，Activity 可能已经 finish
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                AlertDialog.Builder(activity)
                    .setTitle("有新版本 v$version")
                    .setMessage((if (notes.isBlank()) "" else "$notes\n\n") +
                            "直接覆盖升级，收听记录和笔记都不会丢。")
                    .setPositiveButton("立即更新") { _, _ ->
                        if (apkUrl.isBlank()) openPage(activity, pageUrl)  // 没有 APK 地址 → 退回网页
                        else download(activity, apkUrl, remoteCode, pageUrl)
                    }
                    .setNegativeButton("以后再说") { _, _ ->
                        prefs.edit().putLong(KEY_SKIPPED, remoteCode).apply()
                    }
                    .show()
            }
        }.start()
    }

    /** 自动检查，节流 6 小时 */
    fun checkThrottled(activity: Activity) {
        // lastCheck is set before the fetch, so a failed check still starts the six-hour wait. For
        // example, a call five hours after the last one returns at once.
        val now = System.currentTimeMillis()
        if (now - lastCheck < MIN_INTERVAL_MS) return
        lastCheck = now
        check(activity)
    }

    private fun currentCode(activity: Activity): Long {
        val pi = activity.packageManager.getPackageInfo(activity.packageName, 0)
        return if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
    }

    /** 下载完成后读 APK 自己的 versionCode；
     *  和当前包名不一致或读不出来就返回 0 */
    private fun archiveCode(activity: Activity, apk: File): Long {
        // A null result (unparseable file) or another package name gives 0, and 0 fails the check
        // where verified is computed.
        val pi = activity.packageManager.getPackageArchiveInfo(apk.path, 0) ?: return 0
        if (pi.packageName != activity.packageName) return 0
        return if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
    }

    /** 应用内下载：显示进度，完成后弹系统安装页。下载不完整或校验不过就不装 */
    private fun download(activity: Activity, apkUrl: String, code: Long, pageUrl: String) {
        // Stays indeterminate until the first progress post with a known content length.
        val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100; isIndeterminate = true
        }
        val hint = TextView(activity).apply { text = "正在下载…" }
        val box = android.widget.LinearLayout(activity).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            val pad = (20 * activity.resources.displayMetrics.density).toInt()
            setPadding(pad, pad / 2, pad, 0)
            addView(bar); addView(hint)
        }
        // Set only by the Cancel button, because the dialog is not cancelable. The download loop
        // reads it before each buffer.
        val cancelled = AtomicBoolean(false)
        val dialog = AlertDialog.Builder(activity)
            .setTitle("下载新版本").setView(box).setCancelable(false)
            .setNegativeButton("取消") { _, _ -> cancelled.set(true) }
            .show()

        Thread {
            val cacheDir = File(activity.cacheDir, APK_DIR).apply { deleteRecursively(); mkdirs() }
            val apk = File(cacheDir, "tingdao-$code.apk")
            val ok = runCatching {
                // For example, "a.apk?k=1" with code 42 becomes "a.apk?k=1&v=42". Each version
                // gets its own URL.
                val sep = if (apkUrl.contains('?')) '&' else '?'
                val conn = URL("$apkUrl${sep}v=$code").openConnection() as HttpURLConnection
                conn.connectTimeout = 10_000; conn.readTimeout = 20_000; conn.useCaches = false
                try {
                    val total = conn.contentLengthLong
                    var done = 0L; var lastStep = -1
                    conn.inputStream.use { input ->
                        apk.outputStream().use { out ->
                            val buf = ByteArray(64 * 1024)
                            while (true) {
                                // On cancel the partial file is kept here. It is not deleted on
                                // the UI side either, so it stays until the next download or
                                // up-to-date check clears the directory.
                                if (cancelled.get()) return@runCatching false
                                val n = input.read(buf); if (n < 0) break
                                out.write(buf, 0, n); done += n
                                // For example, 5 MB read of 20 MB gives 25. Progress is posted
                                // only when the percentage changes, so at most about 101 UI posts;
                                // with no length (-1), when the tenths of a MB shown change.
                                val pct = if (total > 0) (done * 100 / total).toInt() else -1
                                val step = if (pct >= 0) pct else (done / 104_858).toInt()
                                if (step != lastStep) { lastStep = step
                                    activity.runOnUiThread {
                                        if (pct >= 0) { bar.isIndeterminate = false; bar.progress = pct }
                                        hint.text = "%.1f MB".format(done / 1_048_576.0) +
                                            if (total > 0) " / %.1f MB".format(total / 1_048_576.0) else ""
                                    }
                                }
                            }
                        }
                    }
                    // If the length is unknown (-1), this check is skipped, and only the archive
                    // check guards against truncation.
                    if (total > 0 && done != total) return@runCatching false   // 截断了
                } finally { conn.disconnect() }
                true
            }.getOrDefault(false)

            // The file must carry this package name and a code at least the advertised one. For
            // example, advertised 42 and file 41 means the file is deleted and the failure dialog
            // is shown.
            val verified = ok && archiveCode(activity, apk) >= code
            activity.runOnUiThread {
                // The window may already be gone if the activity is closing, so a failing dismiss
                // is ignored.
                runCatching { dialog.dismiss() }
                if (cancelled.get() || activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                if (verified) install(activity, apk)
                else {
                    apk.delete()
                    AlertDialog.Builder(activity)
                        .setTitle("下载没有成功")
                        .setMessage("可能是网络不稳定。可以稍后重新打开 App 再试，或者去官网下载页手动安装。")
                        .setPositiveButton("去官网下载") { _, _ -> openPage(activity, pageUrl) }
                        .setNegativeButton("关闭", null).show()
                }
            }
        }.start()
    }

    private fun install(activity: Activity, apk: File) {
        // The authority must match a FileProvider declared as packageName + ".fileprovider" that
        // exposes cacheDir/apk, or this call throws.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // If no activity can handle the installer intent, the failure is swallowed with no
        // message.
        runCatching { activity.startActivity(intent) }
    }

    private fun openPage(activity: Activity, url: String) {
        // A blank page URL does nothing, so a dialog with neither apkUrl nor downloadUrl gives no
        // result.
        if (url.isBlank()) return
        runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }
}
