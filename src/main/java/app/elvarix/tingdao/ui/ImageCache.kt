package app.elvarix.tingdao.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.text.substringAfterLast

/** Cover and speaker images, cached under the app's cache dir by URL basename. */
object ImageCache {
    private val memory = java.util.concurrent.ConcurrentHashMap<String, ImageBitmap>()
    private fun dir(context: Context) = File(context.cacheDir, "medals").apply { mkdirs() }
    /**
     * Cache key is the URL basename, so URLs ending in the same file name share one entry. A URL
     * without '/' is used whole.
     */
    private fun name(url: String) = url.substringAfterLast('/', url)

    /** Cached or memory hit; never hits the network. */
    fun cached(ctx: Context, url: String): ImageBitmap? {
        val key = name(url)
        memory[key]?.let { return it }
        val file = File(dir(ctx), key)
        if (!file.exists()) return null
        // Undecodable files yield null and are not put in memory.
        val bmp = runCatching { BitmapFactory.decodeFile(file.path) }.getOrNull() ?: return null
        return bmp.asImageBitmap().also { memory[key] = it }
    }

    /** Best-effort bitmap from the disk cache; never hits the network. */
    fun cachedBitmap(ctx: Context, url: String): Bitmap? {
        val file = File(dir(ctx), name(url))
        if (!file.exists()) return null
        return runCatching { BitmapFactory.decodeFile(file.path) }.getOrNull()
    }

    /** Downloads a medal image without caching it; returns the bitmap (null on failure). */
    fun downloadBitmap(url: String): Bitmap? {
        return runCatching {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout = 20_000
            try {
                // This return leaves the function with null, since runCatching's lambda is inline.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
                val bytes = conn.inputStream.use { it.readBytes() }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            } finally { conn.disconnect() }
        }.getOrNull()
    }

    /** Download-and-cache a medal image; returns the bitmap (null on failure). */
    suspend fun load(context: Context, url: String): ImageBitmap? {
        cached(context, url)?.let { return it }
        return withContext(Dispatchers.IO) {
            runCatching {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 15_000
                conn.readTimeout = 20_000
                try {
                    if (conn.responseCode != HttpURLConnection.HTTP_OK) return@withContext null
                    val bytes = conn.inputStream.use { it.readBytes() }
                    // Undecodable bytes return null before anything is written, so the disk cache
                    // holds only decodable images.
                    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@withContext null
                    // Write to a temporary file first, then rename into place.
                    val key = name(url)
                    // The final name appears only after a complete write, so cached never reads a
                    // half-written file.
                    val temporary = File(dir(context), "$key.tmp")
                    temporary.writeBytes(bytes)
                    temporary.renameTo(File(dir(context), key))
                    bmp.asImageBitmap().also { memory[name(url)] = it }
                } finally { conn.disconnect() }
            }.getOrNull()
        }
    }
}
