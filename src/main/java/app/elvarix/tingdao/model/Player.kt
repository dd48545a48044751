/*
 * Drives lesson playback through a MediaController bound to PlaybackService and exposes Compose
 * state for the UI: the current lesson, the play flag, position, duration, rate, the intro flag
 * and load failure. The controller connects asynchronously, so every command goes through
 * withController, which queues work until the connection arrives and then replays it in order.
 * play picks an audio address, resumes from progress saved in Store, builds metadata and artwork,
 * and can put an intro item before the lesson. A one-second loop polls the position and writes
 * progress to Store. The listener's end-of-playback event can chain into the next lesson, and the
 * version and line choices persist in SharedPreferences.
 */
package app.elvarix.tingdao.model

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import app.elvarix.tingdao.PlaybackService
import app.elvarix.tingdao.R
import app.elvarix.tingdao.ui.coverRes
import app.elvarix.tingdao.ui.lessonArtUrl
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 播放器：通过 MediaController 连到 PlaybackService，记进度、速度、自动续播、版本与线路切换。 */
class Player(private val appContext: Context, private val store: Store, private var library: Library) {

    /**
     * Set only by play. While it is null, the tick loop, saveNow, didFinish and playNext do
     * nothing.
     */
    var current by mutableStateOf<Pair<Book, Lesson>?>(null)
        private set
    /**
     * Set ahead of time by play, resume and pause, before the controller acts, and later
     * overwritten by onPlayWhenReadyChanged.
     */
    var isPlaying by mutableStateOf(false)
        internal set
    /**
     * Seconds. The tick loop updates it only outside the intro; play and seek set it directly.
     */
    var time by mutableStateOf(0.0)
        private set
    var duration by mutableStateOf(0.0)
        internal set
    var rate by mutableStateOf(1.0f)
        private set
    /** 是不是正在播片头——片头不是正课，不记进度。 */
    var inIntro by mutableStateOf(false)
        internal set
    var loadFailed by mutableStateOf(false)
        internal set

    private val prefs = appContext.getSharedPreferences("tingdao-player", Context.MODE_PRIVATE)

    var useOriginal by mutableStateOf(prefs.getBoolean("audio-line-original", false))
        private set
    /** 当前选中的音频版本标签（""=跟着课走的默认版本，全课一致）。 */
    var alt by mutableStateOf(prefs.getString("audio-alt", "") ?: "")
        private set

    /**
     * Commands issued before the controller connects. They are drained once, in order, inside the
     * connection callback and then cleared.
     */
    private val pending = mutableListOf<(MediaController) -> Unit>()
    /**
     * Runs on the main dispatcher, so the tick loop reads the controller and writes Compose state
     * on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Rendered fallback cover, cached with artworkSlug so it is only redrawn when the book
     * changes.
     */
    private var artwork: ByteArray? = null
    private var artworkSlug: String? = null
    private var controller: MediaController? = null
    private var lastTick: Double? = null
    /** 开播时回调，参数是课 id。 */
    var onPlayed: ((String) -> Unit)? = null

    /**
     * Delegates to library, which updateLibrary can swap, so this always reflects the latest
     * library.
     */
    val nextLesson: Lesson? get() = current?.let { library.next(it.second.id) }

    /** 记笔记用的时间点：往回退 5 秒。 */
    val noteTimestamp: Double get() = max(0.0, time - 5)

    init {
        // Lets transcript lookups resolve the same alt URL that playback uses.
        Transcripts.altUrl = { altOf(it)?.url }
        val token = SessionToken(appContext, ComponentName(appContext, PlaybackService::class.java))
        val future = MediaController.Builder(appContext, token).buildAsync()
        future.addListener({
            val c = future.get()
            controller = c
            c.addListener(object : androidx.media3.common.Player.Listener {
                override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                    // The intro is detected as "more than one item and index 0", because play only
                    // ever queues the intro ahead of the lesson.
                    inIntro = c.mediaItemCount > 1 && c.currentMediaItemIndex == 0
                }

                override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                    isPlaying = playWhenReady
                }

                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == androidx.media3.common.Player.STATE_READY &&
                        !(c.mediaItemCount > 1 && c.currentMediaItemIndex == 0)
                    ) {
                        // Duration is taken only when the lesson item is ready, so the intro's
                        // length never replaces it; non-positive values (unknown) are ignored.
                        c.duration.takeIf { it > 0 }?.let { duration = it / 1000.0 }
                    }
                    if (playbackState == androidx.media3.common.Player.STATE_ENDED) didFinish()
                }

                override fun onPlayerError(error: PlaybackException) {
                    // 片头出错就直接跳到正课
                    if (c.mediaItemCount > 1 && c.currentMediaItemIndex == 0) {
                        // Skips to item 1, the lesson, at position 0 and keeps playing.
                        c.seekTo(1, 0L)
                        c.prepare()
                        c.play()
                        return
                    }
                    // Only errors on the lesson item reach here.
                    loadFailed = true
                    isPlaying = false
                }
            })
            pending.forEach { it(c) }
            pending.clear()
        }, ContextCompat.getMainExecutor(appContext))

        // 每秒推进度（系统播放器的 time 不主动同步，手动 tick）
        scope.launch {
            while (true) {
                delay(1000)
                // Skips this tick until a controller, a current lesson and queued items all exist.
                val ctrl = controller ?: continue
                val nowPlaying = current ?: continue
                if (ctrl.mediaItemCount == 0) continue
                inIntro = ctrl.mediaItemCount > 1 && ctrl.currentMediaItemIndex == 0
                if (!inIntro) {
                    time = ctrl.currentPosition / 1000.0
                    ctrl.duration.takeIf { it > 0 }?.let { duration = it / 1000.0 }
                    // Records only when the whole second is a multiple of 5: 12.4 s is skipped,
                    // 15.2 s is recorded.
                    if (isPlaying && time.toInt() % 5 == 0) store.record(nowPlaying.second.id, time, duration)
                    reportListening()
                }
            }
        }
    }

    private fun reportListening() {
        val c = current
        lastTick = if (isPlaying && c != null) time else null
    }

    /**
     * Marks the lesson finished. If autoNext is on and a next lesson exists, plays it from 0.0 in
     * the same book; otherwise it just clears the play flag.
     */
    internal fun didFinish() {
        val c = current ?: return
        store.finish(c.second.id)
        val n = nextLesson
        if (store.autoNext && n != null) play(n, c.first, 0.0) else isPlaying = false
    }

    /**
     * Runs f at once when connected, or queues it; queued calls keep their order.
     */
    private fun withController(f: (MediaController) -> Unit) {
        val c = controller
        if (c != null) f(c) else pending.add(f)
    }

    fun toggle() { if (isPlaying) pause() else resume() }

    /** 把当前进度记到 Store。 */
    private fun saveNow() { val c = current ?: return; store.record(c.second.id, time, duration) }

    fun isCurrent(l: Lesson): Boolean {
        return current?.second?.id == l.id
    }

    /**
     * Matches by label. When no alt carries the selected label, it returns null and the caller
     * falls back.
     */
    fun altOf(l: Lesson): AudioAlt? = l.audioAlts.firstOrNull { it.label == alt }

    /**
     * Uses the same priority as play: alt URL, then the original URL if useOriginal is set, then
     * audioUrl.
     */
    fun audioAddress(l: Lesson): String? = altOf(l)?.url ?: run { if (useOriginal) l.originalAudioUrl else null } ?: l.audioUrl

    fun play(lesson: Lesson, book: Book, startAt: Double? = null) {
        // If all three are null, play returns before any callback or state change.
        val audioAddress = altOf(lesson)?.url ?: run {
            val original = if (useOriginal) lesson.originalAudioUrl else null
            original ?: lesson.audioUrl ?: return
        }
        onPlayed?.invoke(lesson.id)
        // Runs before current is replaced, so the previous lesson's position is saved.
        saveNow()

        if (artworkSlug != book.slug) {
            artwork = renderArtwork(appContext, book)
            artworkSlug = book.slug
        }

        current = book to lesson
        loadFailed = false

        val saved = store.progress(lesson.id)
        val startSec = lesson.startSec
        // An explicit startAt wins. Otherwise, with startSec 10, an unfinished saved position of
        // 100 gives 97, a saved 11 gives max(10, 8) = 10, and a finished or missing record gives
        // 10.
        val from = startAt ?: (if (saved != null && !saved.finished) maxOf(startSec, saved.position - 3) else startSec)
        time = from
        duration = saved?.duration ?: 0.0
        lastTick = null
        store.record(lesson.id, from, 0.0)

        // 本地缓存的课图（1 字节到 300000 字节之间才用）
        val artUrl = lessonArtUrl(lesson)
        // The file is the last path segment of artUrl under cacheDir/medals.
        val cachedArt = artUrl
            ?.let { File(File(appContext.cacheDir, "medals"), it.substringAfterLast('/')) }
            ?.takeIf { it.exists() && it.length() in 1L..300_000L }

        val meta = MediaMetadata.Builder()
            .setTitle("${book.name} ${lesson.title}")
            .setArtist(lesson.teacher ?: "")
            .setAlbumTitle("\u542c\u5230")
        // Artwork priority: cached bytes, then the remote URI, then the rendered cover.
        when {
            cachedArt != null -> meta.setArtworkData(cachedArt.readBytes(), MediaMetadata.PICTURE_TYPE_FRONT_COVER)
            artUrl != null -> meta.setArtworkUri(Uri.parse(artUrl))
            else -> meta.setArtworkData(artwork, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
        }
        val item = MediaItem.Builder()
            .setMediaId(lesson.id)
            .setUri(audioAddress)
            .setMediaMetadata(meta.build())
            .build()

        // 从头开播才放片头
        val intro = if ((startAt == null || startAt == 0.0) && from <= startSec + 1) Sources.introUrl(lesson, altOf(lesson)) else null
        isPlaying = true
        inIntro = intro != null
        withController { c ->
            if (intro != null) {
                val introItem = MediaItem.Builder()
                    .setMediaId("intro")
                    .setUri(intro)
                    .setMediaMetadata(item.mediaMetadata)
                    .build()
                // Intro at index 0, lesson at index 1 from its start. The intro copies the
                // lesson's metadata.
                c.setMediaItems(listOf(introItem, item), 0, 0L)
            } else {
                c.setMediaItem(item, (1000 * from).toLong())
            }
            c.setPlaybackSpeed(rate)
            c.prepare()
            c.play()
        }
    }

    fun playNext() { val c = current ?: return; val n = nextLesson ?: return; store.finish(c.second.id); play(n, c.first, 0.0) }

    /**
     * Re-prepares first when idle, for example after a playback error.
     */
    fun resume() { isPlaying = true; withController { if (it.playbackState == androidx.media3.common.Player.STATE_IDLE) it.prepare(); it.play() } }
    fun pause() { isPlaying = false; lastTick = null; withController { it.pause() }; saveNow() }
    // 有片头时正课是最后一条
    fun seek(d: Double) { val dl = max(0.0, d); time = dl; lastTick = null; withController { it.seekTo(max(0, it.mediaItemCount - 1), (dl * 1000).toLong()) }; saveNow() }
    /**
     * Stops one second before a known duration: with duration 300, time 295 and skip 10, this
     * seeks to 299. With duration unknown, it seeks to time + d.
     */
    fun skip(d: Double) { seek(min(time + d, if (duration > 0) duration - 1 else d + time)) }

    /** 切版本：按新旧时长比例换算当前进度，保持原来的播放/暂停状态。 */
    fun switchAlt(label: String) {
        val c = current
        // Read before alt changes, so it holds the old version's duration.
        val oldDur = if (c != null) altOf(c.second)?.dur ?: c.second.audioDur else 0.0
        alt = label
        prefs.edit().putString("audio-alt", label).apply()
        // With no current lesson, or one without alts, only the preference changes.
        if (c == null || c.second.audioAlts.isEmpty()) return
        val newDur = altOf(c.second)?.dur ?: c.second.audioDur
        // time 60, oldDur 600, newDur 900 gives 90. If either duration is unknown, it gives 0.0,
        // which play treats as starting from the beginning, so an intro may play.
        val at = if (oldDur > 0 && newDur > 0) time * newDur / oldDur else 0.0
        val was = isPlaying
        play(c.second, c.first, at)
        // play always sets isPlaying, so the queued pause restores a paused state after the queued
        // play.
        if (!was) pause()
    }

    /** 切线路：原声/主音频互换，从当前进度接着播。 */
    fun switchLine() {
        val c = current ?: return
        useOriginal = !useOriginal; prefs.edit().putBoolean("audio-line-original", useOriginal).apply()
        // Passes the current time, so the intro is skipped unless time is 0.
        val was = isPlaying; play(c.second, c.first, time); if (!was) pause()
    }

    /**
     * A rate not in RATES counts as index 0. The cycle runs 1.0, 1.25, 1.5, 0.75, then back to
     * 1.0. play also reapplies rate.
     */
    fun cycleRate() { val idx = RATES.indexOf(rate).let { if (it < 0) 0 else it }; rate = RATES[(idx + 1) % RATES.size]; withController { it.setPlaybackSpeed(rate) } }

    fun updateLibrary(updated: Library) {
        library = updated
    }

    companion object {
        val RATES = listOf(1.0f, 1.25f, 1.5f, 0.75f)

        /** 没有课图时用的封面：分类底图 + 书的首字 + 书名，输出 JPEG。 */
        fun renderArtwork(context: Context, book: Book, size: Int = 600): ByteArray {
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val s = size.toFloat()
            canvas.drawBitmap(
                BitmapFactory.decodeResource(context.resources, coverRes(book.category)),
                null,
                RectF(0f, 0f, s, s),
                Paint(Paint.FILTER_BITMAP_FLAG)
            )
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = 0xFF40200F.toInt()
            paint.textAlign = Paint.Align.CENTER
            paint.typeface = ResourcesCompat.getFont(context, R.font.tingdao_cover_bold)
            val initial = book.initial
            // 四位数字拆成两行
            val lines = if (initial.length == 4 && initial.all { it.isDigit() }) {
                listOf(initial.take(2), initial.takeLast(2))
            } else {
                listOf(initial)
            }
            val big = 0.42f * s
            // At size 600, big is 252. A line of two or more characters shrinks to 72%, giving
            // 181.44.
            paint.textSize = (if (lines[0].length > 1) 0.72f else 1.0f) * big
            if (lines.size == 1) {
                canvas.drawText(lines[0], s / 2f, 0.52f * s, paint)
            } else {
                val lineHeight = paint.textSize * 0.85f
                // The first line is shifted left by 7% of size with baseline 0.52s − 0.65 of the
                // line height; the second is shifted right with baseline 0.52s + 0.35 of it.
                lines.forEachIndexed { i, text ->
                    canvas.drawText(
                        text,
                        s / 2f + (if (i == 0) -size * 0.07f else s * 0.07f),
                        0.35f * lineHeight + (s * 0.52f - (1 - i) * lineHeight),
                        paint
                    )
                }
            }
            paint.color = 0x8040200F.toInt()
            paint.strokeWidth = 2f
            val lineY = s * 0.63f
            // The divider runs from x = big to 0.58s at height 0.63s, in a translucent colour.
            canvas.drawLine(big, lineY, s * 0.58f, lineY, paint)
            paint.typeface = ResourcesCompat.getFont(context, R.font.tingdao_cover_regular)
            paint.textSize = 0.07f * s
            paint.color = 0xD940200F.toInt()
            canvas.drawText(book.name, s / 2f, s * 0.74f, paint)
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
            return stream.toByteArray()
        }
    }
}
