package app.elvarix.tingdao.model

import android.net.Uri
import org.json.JSONObject

private val AUDIO_EXTS = listOf(".mp3", ".m4a", ".aac", ".wav", ".ogg")
// 旧版 id：以音频 URL / 路径开头（可带 #TRPLINKPROCESSED 标记）
private val OLD_LESSON_ID = Regex("""^(?:https?://|audio/)[^?#]*?\.(?:mp3|m4a|mp4|aac|wav|ogg)(?:#TRPLINKPROCESSED)?""", RegexOption.IGNORE_CASE)
// 麦克阿瑟的各种写法（一律归并成一个 canonical）
private val MACARTHUR_ALIASES = setOf("麦克阿瑟", "约翰·麦克阿瑟", "麦克阿瑟（官方中文）", "麦克阿瑟英文")

/** 从 URL / 路径取音频文件名：去掉查询串与片段、URL 解码、去掉音频扩展名。 */
fun audioStem(s: String?): String {
    if (s.isNullOrEmpty()) return ""
    val path = s.substringBefore('?').substringBefore('#')
    val name = path.substringAfterLast('/', path)
    val decoded = runCatching { Uri.decode(name) }.getOrDefault(name) ?: name
    val ext = AUDIO_EXTS.firstOrNull { decoded.endsWith(it, ignoreCase = true) }
    return if (ext != null) decoded.dropLast(ext.length) else decoded
}

/** 一课身份：音频文件名（去扩展名）+ 原样保留的后缀。 */
fun canonLessonId(id: String): String {
    // Only ids starting with an audio URL or audio/ path are rewritten; anything else is returned
    // unchanged. For example, "audio/ch%201.mp3?x" becomes "ch 1?x".
    val match = OLD_LESSON_ID.find(id) ?: return id
    val stem = audioStem(match.value)
    val rest = id.substring(match.value.length)   // 其余后缀，原样保留
    return "$stem$rest"
}

/** 讲员别名 → 统一展示名。 */
fun canonicalSpeaker(n: String) = if (n in MACARTHUR_ALIASES) "麦克阿瑟" else n
val SPEAKER_ORDER = listOf("麦克阿瑟", "寇绍涵", "高路")
private val EP = Regex("""第\s*(\d+)\s*场""")

/** 麦克阿瑟的书按「第N章」排序；其余（或无章号）排在最后。 */
fun chapterOrder(t: String): Int {
    // Titles not starting with the speaker name, or lacking a chapter number, get 1_000_000 so
    // they sort after every numbered chapter.
    if (!t.startsWith("麦克阿瑟")) return 1_000_000
    return Regex("""第(\d+)章""").find(t)?.groupValues?.get(1)?.toInt() ?: 1_000_000
}

/** 课名里「第N场」的场次；没有则 null。 */
fun epOf(l: Lesson): Int? = EP.find(l.label)?.groupValues?.get(1)?.toIntOrNull()

/** 以「第」开头的课名前面加上书名。 */
fun fullTitle(b: Book, l: Lesson): String =
    if (l.title.startsWith("第")) "${b.name} ${l.title}" else l.title

/** 32 位 FNV-1a 哈希，按无符号数转 36 进制。 */
fun hashKey(s: String): String {
    // The FNV offset basis 2166136261 written as a signed Int. Int multiplication wraps modulo
    // 2^32, so the bits match unsigned FNV-1a.
    var h = -2128831035
    for (c in s) h = (h xor c.code) * 16777619
    // Masking makes the result non-negative, so an empty string hashes to 2166136261 in base 36.
    return (h.toLong() and 0xffffffffL).toString(36)
}

/** 日期（yyyy-MM-dd）距今不足 21 天算新的；为空或解析失败算旧。 */
fun isFresh(dateLabel: String?): Boolean {
    dateLabel ?: return false
    // A future date gives a negative day count and counts as fresh.
    return runCatching { java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.parse(dateLabel), java.time.LocalDate.now()) < 21 }.getOrDefault(false)
}

// 把旧版 id 下的进度/收藏/笔记迁到统一 id（在 JSON 层做）。
fun migrateOldLessonIds(store: Store) {
    val payloads = splitOldLessonIds(store.exportSync())
    // A single payload means no old keys were found, so the store is left untouched.
    if (payloads.size == 1) return
    store.dropOldLessonIds()
    payloads.drop(1).forEach { store.mergeSync(it) }
}

/** 迁移的核心：从 progress / favorites 中移除旧版 key，按 canonical id 放进额外的 payload
 *  （同一 payload 内同一 id 只放一份，冲突时另开一个）；notes 里的 lessonId 就地改写为 canonical。
 *  返回 [payload] + 额外 payload，不改入参；没有旧版 key 时只返回单个 payload。 */
internal fun splitOldLessonIds(state: JSONObject): List<JSONObject> {
    // The string round trip copies nested objects too, so removals below never touch the caller's
    // state.
    val payload = JSONObject(state.toString())   // 深拷贝，调用方原对象不变
    val extra = mutableListOf<JSONObject>()

    fun descend(start: JSONObject, path: List<String>): JSONObject {
        // Missing levels are created on the way down, so even a lookup adds an empty object.
        var o = start; for (k in path) o = o.optJSONObject(k) ?: JSONObject().also { o.put(k, it) }; return o
    }

    for (path in listOf(listOf("progress"), listOf("favorites"))) {
        val obj = path.fold(payload as JSONObject?) { o, k -> o?.optJSONObject(k) } ?: continue
        // Keys are copied to a list first because the loop removes entries from obj.
        for (key in obj.keys().asSequence().toList()) {
            val canon = canonLessonId(key); if (canon == key) continue
            val value = obj.remove(key)
            // Each extra payload holds a canonical id at most once. Two old keys mapping to "a" go
            // to extra[0] and extra[1], and are merged separately.
            val target = extra.firstOrNull { !descend(it, path).has(canon) } ?: JSONObject().also { extra.add(it) }
            descend(target, path).put(canon, value)
        }
    }
    payload.optJSONObject("notes")?.let { notes ->
        for (noteID in notes.keys().asSequence()) {
            val noteJSON = notes.optJSONObject(noteID) ?: continue
            if (noteJSON.has("lessonId")) noteJSON.put("lessonId", canonLessonId(noteJSON.getString("lessonId")))
        }
    }
    return listOf(payload) + extra
}
/** 毫秒时间戳 → 「M月D日」（系统时区）。 */
fun monthDay(ms: Long): String {
    val d = java.time.Instant.ofEpochMilli(ms).atZone(java.time.ZoneId.systemDefault())
    return "${d.monthValue}月${d.dayOfMonth}日"
}

fun clock(s: Double): String {
    if (s.isInfinite() || s.isNaN()) return "--:--"
    // Negative times clamp to 0 and fractions are truncated, so 3725.9 gives "1:02:05" and 125
    // gives "2:05".
    val t = (if (s < 0) 0.0 else s).toInt()
    val h = t / 3600; val m = (t / 60) % 60; val sec = t % 60
    return if (t >= 3600) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(t / 60, sec)
}
