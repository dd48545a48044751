/*
 * Stores one lesson's playback state and derives its progress fraction.
 */
package app.elvarix.tingdao.model

/** 单课播放进度。 */
data class LessonProgress(
    val position: Double = 0.0,
    val duration: Double = 0.0,
    val finished: Boolean = false,
    val lastPlayed: Long = System.currentTimeMillis(),
) {
    /**
     * Capped at 1.0 and 0 when duration is not positive; 30 of 120 seconds gives 0.25.
     */
    val fraction: Double get() = if (duration > 0) (position / duration).coerceAtMost(1.0) else 0.0
}
