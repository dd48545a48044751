/*
 * Loads the daily verse pool from a bundled asset once and picks a verse by day of year; today
 * reads the pool through all, then picks with index.
 */
package app.elvarix.tingdao.model

import android.content.Context
import org.json.JSONArray
import java.time.LocalDate

object DailyVerses {
    @Volatile private var cache: List<DailyVerse>? = null

    fun all(context: Context): List<DailyVerse> {
        cache?.let { return it }
        // The cache is checked again under the lock, so concurrent first callers parse the asset
        // only once.
        synchronized(this) {
            cache?.let { return it }
            val list = runCatching {
                val arr = JSONArray(context.assets.open("daily-verses.json").bufferedReader().use { it.readText() })
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    DailyVerse(o.getString("key"), o.getString("ref"), o.getString("text"))
                }
            }.getOrElse { emptyList() }
            cache = list
            return list
        }
    }

    /** 按一年中的第几天对池子大小取模 */
    fun index(size: Int, date: LocalDate = LocalDate.now()): Int =
        if (size <= 0) 0 else (date.dayOfYear - 1) % size

    fun today(context: Context, date: LocalDate = LocalDate.now()): DailyVerse? =
        all(context).let { it.getOrNull(index(it.size, date)) }
}
