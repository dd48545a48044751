package app.elvarix.tingdao.model

import android.content.Context
import android.net.Uri
import android.icu.text.Transliterator
import android.os.Build
import java.util.Locale
import kotlin.math.max
import org.json.JSONObject

/**
 * The parsed catalog with its derived groupings (series, chapters, speakers, topics).
 */
class Library(
    val books: List<Book>,
    private val albums: Map<String, AlbumMeta> = emptyMap(),
) {
    private val bookBySlug: Map<String, Book> = books.associateBy { it.slug }
    private val seriesByBook = HashMap<String, List<Series>>()
    private val refByLesson = HashMap<String, Pair<Book, Series>>()

    init {
        for (b in books) {
            // Mixed multi-teacher + numbered ep → one album.
            val byTeacher = b.lessons.groupBy { it.teacherName }
            val group: List<Series> =
                if (b.category == "系列" && byTeacher.size > 1 && b.lessons.all { epOf(it) != null }) {
                    listOf(Series(b, "多位讲员", b.lessons.sortedBy { epOf(it) }, flat = true))
                } else {
                    byTeacher.map { (n, ls) -> Series(b, n, ls) }
                        .sortedWith(compareBy({ chapterOrder(it.teacher) }, { -it.lessons.size }))
                }
            seriesByBook[b.slug] = group
            // If two books share a lesson id, the later book in `books` wins, so `ref` and `next`
            // resolve to that book's series.
            for (s in group) for (l in s.lessons) refByLesson[l.id] = b to s
        }
    }

    fun booksIn(category: String): List<Book> {
        // Both 专题 and 专辑 browse the 系列 books.
        val cat = if (category == "专题" || category == "专辑") "系列" else category
        return books.filter { it.category == cat }
    }

    fun booksIn(category: String, speaker: String?) =
        booksIn(category).filter { speaker == null || it.lessons.any { l -> l.speakerName == speaker } }

    /** Album books (专辑 maps to 系列), sorted by album rank; unranked albums go last. */
    val albumBooks: List<Book> by lazy {
        // `sortedBy` is stable, so albums with equal or missing rank keep book order.
        booksIn("专辑").sortedBy { albums[it.name]?.rank ?: Int.MAX_VALUE }
    }

    /** Base categories, plus 英文 when any English book is present. */
    val categories: List<String> by lazy {
        if (books.any { it.category == "英文" }) baseCategories + "英文" else baseCategories
    }

    private fun speakerRank(s: String): Int {
        val i = SPEAKER_ORDER.indexOf(s); return if (i < 0) SPEAKER_ORDER.size else i
    }

    /** Album metadata for 系列 and 笔记 books; null for other categories. */
    fun album(b: Book): AlbumMeta? =
        if (b.category == "系列" || b.category == "笔记") albums[b.name] else null

    /** Albums sorted by score ("hot"), by newest addition ("new"), or by album rank otherwise. */
    fun albumsSorted(kind: String, score: (Book) -> Int = { 0 }): List<Book> = when (kind) {
        "hot" -> albumBooks.sortedByDescending(score)
        "new" -> albumBooks.sortedByDescending { albums[it.name]?.added ?: "" }
        else -> albumBooks
    }

    /** Top topics: pinned topics that occur in any title, then up to 21 topic words found in at
     *  least two titles, most frequent first. */
    val topics: List<Pair<String, Int>> by lazy {
        val titles = books.flatMap { b -> b.lessons.map { norm(it.title) } }
        // This counts titles that contain the word as a substring, not the number of occurrences.
        // For example, "爱" also counts titles with 爱心.
        fun rank(t: String) = titles.count { t in it }
        val pinned = pinnedTopics.map { it to rank(it) }.filter { it.second > 0 }
        val extra = topicWords.map { it to rank(it) }
            .filter { it.second >= 2 }.sortedByDescending { it.second }.take(21)
        pinned + extra
    }

    /** Bible book slug → chapter → lessons whose refs cover that chapter. */
    private val chaptersBySlug: Map<String, Map<Int, List<ChapterItem>>> by lazy {
        // Targets are limited to 新约/旧约 books, but refs are read from every book, so 系列 or 主日
        // lessons can also be listed under a Bible chapter.
        val testamentBooks = books.filter { it.category == "新约" || it.category == "旧约" }
        val targetCache = HashMap<String, Book?>()
        // slug → (chapter → items) — TreeMap-sorted by chapter.
        val out = HashMap<String, java.util.TreeMap<Int, MutableList<ChapterItem>>>()
        for (book in books) {
            for (lesson in book.lessons) {
                for (ref in lesson.refs) {
                    if (ref.book.isEmpty() || ref.start < 1) continue
                    // A missing or reversed end collapses to the start, so start 3 and end 0
                    // becomes chapter 3 only.
                    val end = max(ref.start, ref.end)
                    // Refs spanning more than 20 chapters are dropped. For example, 1–21 is kept
                    // but 1–22 is skipped.
                    if (end - ref.start > 20) continue  // skip refs spanning more than 20 chapters
                    val target = targetCache.getOrPut(ref.book) {
                        testamentBooks.firstOrNull { covers(it, ref.book) }
                    } ?: continue
                    val perBook = out.getOrPut(target.slug) { java.util.TreeMap() }
                    for (ch in ref.start..end) {
                        val items = perBook.getOrPut(ch) { mutableListOf() }
                        // One row per (chapter, lesson).
                        if (items.none { it.lesson.id == lesson.id })
                            items.add(ChapterItem(lesson, ref.copy(end = end), book))
                    }
                }
            }
        }
        // `mapValues` keeps the TreeMap's iteration order, so chapters stay ascending.
        out.mapValues { (_, perBook) -> perBook.mapValues { it.value.toList() } }
    }

    fun canonBook(n: String): Book? =
        books.firstOrNull { (it.category == "旧约" || it.category == "新约") && covers(it, n) }

    /** 新约/旧约 follow canonical Bible order with placeholders for missing books; other
     *  categories keep the list order. */
    fun canonEntries(category: String, list: List<Book>): List<Entry> {
        val order = when (category) { "新约" -> NEW_TESTAMENT; "旧约" -> OLD_TESTAMENT; else -> return list.map(Entry::BookEntry) }
        val out = mutableListOf<Entry>()
        val used = HashSet<String>()
        for (name in order) {
            // Because `covers` matches substrings and combined names, one book such as 彼得前后书 can
            // match several canon names. `used` keeps its first position only.
            val hit = list.firstOrNull { covers(it, name) }
            if (hit != null) { if (used.add(hit.slug)) out += Entry.BookEntry(hit) } // dedup shared books
            else out += Entry.Placeholder(name)
        }
        // Books that no canon name matched are appended in their list order.
        for (b in list) if (b.slug !in used) out += Entry.BookEntry(b) // books outside the canon order go last
        return out
    }

    fun book(slug: String): Book? = bookBySlug[slug]
    fun bookNamed(n: String): Book? = books.firstOrNull { it.name == n }
    fun chaptersOf(book: Book): Pair<List<Pair<Int, List<ChapterItem>>>, List<Lesson>> {
        val chapters = (chaptersBySlug[book.slug] ?: emptyMap()).entries.sortedBy { it.key }
            .map { it.key to it.value }
        // Only lessons from this book count as covered. Lessons from other books that reference
        // its chapters leave this book's leftover list unchanged.
        val covered = chapters.flatMap { it.second }.filter { it.from.slug == book.slug }
            .map { it.lesson.id }.toSet()
        return chapters to book.lessons.filter { it.id !in covered }
    }

    fun search(q: String): Pair<List<Book>, List<Pair<Book, Lesson>>> {
        val n = norm(q.trim())
        if (n.isEmpty()) return emptyList<Book>() to emptyList()
        val bs = books.filter { norm(it.name).contains(n) }
        val ls = mutableListOf<Pair<Book, Lesson>>()
        outer@ for (b in books) for (l in b.lessons) {
            // The fields are joined with spaces, so a query can span them, for example a book name
            // followed by a label. A null day contributes an empty string.
            if (norm("${b.name} ${l.label} ${l.teacherName} ${l.day ?: ""} ${l.title}").contains(n)) {
                // Lesson hits are capped at 60, while book-name hits are not capped.
                ls += b to l; if (ls.size >= 60) break@outer
            }
        }
        return bs to ls
    }

    /** The lesson after [after] in its series; null at the end of a series or for an unknown id. */
    fun next(after: String): Lesson? {
        val r = ref(after) ?: return null
        val li = r.series.lessons.indexOf(r.lesson)
        return r.series.lessons.getOrNull(li + 1)
    }

    fun ref(lessonId: String): LessonRef? {
        val (b, s) = refByLesson[lessonId] ?: return null
        return LessonRef(b, s, s.lessons.firstOrNull { it.id == lessonId } ?: return null)
    }

    fun series(book: Book): List<Series> = seriesByBook[book.slug] ?: emptyList()

    /** The series with lessons by this speaker, narrowed to those lessons. */
    fun speakerSeries(name: String): List<Series> =
        (categories + "笔记").flatMap { canonEntries(it, booksIn(it, name)) }.filterIsInstance<Entry.BookEntry>()
            .flatMap { series(it.book) }
            .mapNotNull { s ->
                val mine = s.lessons.filter { it.speakerName == name }
                when { mine.isEmpty() -> null; mine == s.lessons -> s; else -> s.copy(lessons = mine) }
            }

    /** Per-speaker rollup: their series, lessons, book names and latest lesson day. */
    val speakerStats: List<SpeakerStat> by lazy {
        speakers.map { (name) ->
            val sl = speakerSeries(name)
            val ls = sl.flatMap { it.lessons }
            // Days are compared as strings, so this is the latest only for fixed-width formats
            // such as yyyy-MM-dd.
            SpeakerStat(name, sl, ls, sl.map { it.book.name }.distinct(), ls.mapNotNull { it.day }.maxOrNull())
        }
    }

    val speakers: List<Pair<String, Int>> by lazy {
        val counts = HashMap<String, Int>()
        for (b in books) for (l in b.lessons) counts[l.speakerName] = (counts[l.speakerName] ?: 0) + 1
        // Ordered by SPEAKER_ORDER, then by lesson count within each rank.
        counts.entries.sortedWith(compareBy({ speakerRank(it.key) }, { -it.value }))
            .map { it.key to it.value }
    }

    /** The 主日 lesson with the latest date, paired with its book. */
    val latestSunday: Pair<Book, Lesson>? by lazy {
        books.filter { it.category == "主日" }
            .flatMap { b -> b.lessons.map { b to it } }
            .maxByOrNull { it.second.day ?: "" }
    }

    companion object {
        /** Topics listed first whenever they occur in a title. */
        val pinnedTopics = listOf("信心", "祷告", "苦难")

        /** Candidate topic words, listed when they occur in at least two titles. */
        val topicWords = listOf(
            "爱", "得救", "真理", "永生", "复活", "恩典", "盼望", "祝福", "门徒", "属灵",
            "得胜", "安息", "圣灵", "罪", "敬拜", "应许", "圣诞", "重生", "救恩", "成长",
            "喜乐", "见证", "自由", "父亲", "母亲", "智慧", "带领", "呼召", "警醒", "荣耀",
            "敬畏", "患难", "审判", "天国", "圣洁", "儿女", "使命", "家庭", "婚姻", "饶恕",
            "平安", "感恩",
        )

        /** Browse categories that are always shown. */
        val baseCategories = listOf("旧约", "新约", "主日", "专辑")

        /** Traditional → simplified Chinese converter; null below API 29 or when unavailable. */
        private val hantHans: Transliterator? by lazy {
            // android.icu.text.Transliterator only exists from API 29.
            if (Build.VERSION.SDK_INT >= 29) {
                // An unsupported transform ID yields null instead of throwing.
                runCatching { Transliterator.getInstance("Hant-Hans") }.getOrNull()
            } else {
                null
            }
        }

        fun load(context: Context): Library {
            // The order matters: in `mergeSameName` the first book of a group supplies title, slug
            // and category, so Chinese books win over English and notes.
            val chinese = parseBooks(LibraryUpdate.text(context))
            // English sermons load only when enabled.
            val english =
                if (EnglishSermons.enabled(context)) EnglishSermons.text(context)?.let { parseBooks(it) }
                    ?: emptyList() else emptyList()
            // Same-name books are merged, then relabeled.
            val all = mergeSameName(chinese + english + SermonNotes.books())
                .map { renumber(it) }
            val albums = Albums.load(context)
            return Library(all, albums)
        }

        /**
         * `isNull` is true for both a missing key and JSON null. Present non-string values come
         * back as their string form.
         */
        private fun str(o: JSONObject, k: String): String? = if (o.isNull(k)) null else o.optString(k)

        /**
         * Folds books sharing category and name into one book: summed lesson count, widest date
         * span and all lessons in order.
         */
        private fun mergeSameName(list: List<Book>): List<Book> =
            list.groupBy { "${it.category}|${it.name}" }.values.map { dupes ->
                if (dupes.size == 1) dupes[0] else {
                    val first = dupes[0]
                    // `lessonCount` is the sum of the declared counts, not the merged lesson
                    // total. Empty dates are ignored, and dates are compared as strings.
                    Book(first.title, first.slug, first.category, dupes.sumOf { it.lessonCount },
                        dupes.mapNotNull { it.latestDate }.filter { it.isNotEmpty() }.maxOrNull(),
                        dupes.mapNotNull { it.earliestDate }.filter { it.isNotEmpty() }.minOrNull(),
                        dupes.flatMap { it.lessons })
                }
            }

        /** Books whose per-teacher lessons may repeat an earlier round of 第N课 numbering. */
        private val duplicatedRounds = setOf("彼得前后书", "使徒行传")

        /** Keeps lessons up to the first 第N课 number that goes backwards. */
        private fun dropRepeatedRound(list: List<Lesson>): List<Lesson> {
            val out = mutableListOf<Lesson>(); var last = 0
            for (l in list) {
                val n = Regex("^第(\\d+)课").find(l.label)?.groupValues?.get(1)?.toInt()
                // Only a strict drop ends the round. For example, 1,2,2,3,1 keeps the first four.
                // Labels without 第N课 are always kept and do not affect `last`.
                if (n != null && n < last) break
                if (n != null) last = n
                out += l
            }
            return out
        }

        /** Relabels a teacher's lessons with generic labels (上1/下1 or 第N课…) as 第N课, where N is
         *  the lesson's position among that teacher's lessons in the book. Duplicated-round books
         *  first drop repeated rounds. */
        private fun renumber(book: Book): Book {
            // Step 1 — duplicated-round books (彼得前后书/使徒行传): drop repeated ascending rounds.
            val deduped = if (book.name !in duplicatedRounds) book else {
                val keep = book.lessons.groupBy { it.teacherName }
                    .mapValues { (_, ls) -> dropRepeatedRound(ls).map { it.id }.toSet() }
                // Filtering the original list preserves the interleaving of teachers' lessons.
                val kept = book.lessons.filter { keep[it.teacherName]?.contains(it.id) ?: true }
                // `lessonCount` is reset to the kept lessons, discarding the declared count.
                book.copy(lessonCount = kept.size, lessons = kept)
            }
            // Step 2 — teachers whose labels are all generic and either use 上/下 or repeat a round.
            val odd = Regex("^([上下]\\s*\\d+|第\\d+课.*)$")
            val byTeacher = deduped.lessons.groupBy { it.teacherName }
            // A teacher qualifies only if every label matches, for example "上 1", "下3" or "第2课 …",
            // and the labels either use 上/下 or restart a 第N课 round.
            val generic = byTeacher.filterValues { g ->
                g.all { it.label.matches(odd) } &&
                    (g.any { it.label.contains("上") || it.label.contains("下") }
                        || dropRepeatedRound(g).size < g.size)                    // any duplicated round
            }.keys
            if (generic.isEmpty()) return deduped
            val counter = HashMap<String, Int>()
            // The numbering is per teacher in book order. For example, labels 上1, 上2, 下1 become
            // 第1课, 第2课, 第3课. Only `displayLabel` changes; `label` stays as parsed.
            val out = deduped.lessons.map { l ->
                if (l.teacherName !in generic) l
                else l.copy(displayLabel = "第${counter.merge(l.teacherName, 1, Int::plus)}课")
            }
            return deduped.copy(lessons = out)
        }

        private fun parseBooks(json: String): List<Book> {
            // Malformed JSON, a missing "books" array, or a book without title, slug or category
            // throws, which fails the whole load.
            val root = JSONObject(json)
            val books = root.getJSONArray("books")
            val out = ArrayList<Book>(books.length())
            for (i in 0 until books.length()) {
                val b = books.getJSONObject(i)
                val larr = b.optJSONArray("lessons")
                val lessons = if (larr == null) emptyList() else (0 until larr.length()).map { j ->
                    val l = larr.getJSONObject(j)
                    // Speaker and speakerName fall back to the book-level value. NaN durations and
                    // offsets become 0.0, and audioLabel defaults to 中文.
                    Lesson(l.optString("lesson"), str(l, "date"), str(l, "teacher"),
                        Endpoints.audioUrl(str(l, "audioUrl")), str(l, "fileUrl"), str(l, "videoUrl"),
                        str(l, "displayLabel"), str(l, "originalAudioUrl"),
                        str(l, "speaker") ?: str(b, "speaker"), refs(l),
                        l.optDouble("startSec", 0.0).let { if (it.isNaN()) 0.0 else it },
                        str(l, "speakerName") ?: str(b, "speakerName"),
                        str(l, "audioLabel") ?: "中文",
                        l.optDouble("audioDur", 0.0).let { if (it.isNaN()) 0.0 else it },
                        audioAlts(l),
                        cover = str(l, "cover"))
                }
                // A missing lessonCount becomes 0 and is not derived from the parsed lessons.
                out += Book(b.getString("title"), b.getString("slug"), b.getString("category"),
                    b.optInt("lessonCount"), str(b, "latestDate"), str(b, "earliestDate"), lessons)
            }
            return out
        }

        /** Parses a lesson's `audioAlts` array, skipping entries without a URL or label. */
        private fun audioAlts(l: JSONObject): List<AudioAlt> {
            val arr = l.optJSONArray("audioAlts") ?: return emptyList()
            return (0 until arr.length()).mapNotNull { j ->
                val a = arr.optJSONObject(j) ?: return@mapNotNull null
                // An alt is dropped when `Endpoints.audioUrl` returns null.
                val url = Endpoints.audioUrl(str(a, "audioUrl")) ?: return@mapNotNull null
                val label = str(a, "label") ?: return@mapNotNull null
                AudioAlt(label, url, a.optDouble("dur", 0.0).let { if (it.isNaN()) 0.0 else it })
            }
        }

        /** Parses a lesson's `refs` array, skipping unusable entries. */
        private fun refs(l: JSONObject): List<ScriptureRef> {
            val arr = l.optJSONArray("refs") ?: return emptyList()
            return (0 until arr.length()).mapNotNull { j ->
                val r = arr.optJSONObject(j) ?: return@mapNotNull null
                val book = r.optString("book")
                val start = r.optInt("start")
                if (book.isEmpty() || start < 1) return@mapNotNull null
                // The end defaults to start and is never below it. A missing verse becomes "".
                ScriptureRef(book, start, max(start, r.optInt("end", start)), r.optString("verse"))
            }
        }

        /** Chinese book-name matching: substring hit, 前书/后书 inside 前后书 sets, 上/下 part
         *  books, 约翰一/二/三书. */
        fun covers(b: Book, n: String): Boolean {
            val name = b.name
            if (name.contains(n)) return true
            // For example, 彼得前书 or 彼得后书 matches a book named 彼得前后书.
            if ((n.endsWith("前书") || n.endsWith("后书")) && name.contains(n.dropLast(2) + "前后书")) return true
            // For example, 撒母耳记上 matches any book whose name contains 撒母耳记.
            if ((n.endsWith("上") || n.endsWith("下")) && name.contains(n.dropLast(1))) return true
            // Needed because a combined book such as 约翰一二三书 fails the substring test. 约翰福音 does
            // not end in 书, so it never matches here.
            if (n.startsWith("约翰") && listOf("一", "二", "三").any { n == "约翰${it}书" }) {
                val digit = listOf("一", "二", "三").first { n == "约翰${it}书" }
                return name.startsWith("约翰") && name.contains(digit) && name.endsWith("书")
            }
            return false
        }

        /** Lower-cased search key, with traditional characters converted to simplified where supported. */
        fun norm(s: String): String {
            var t = s
            if (Build.VERSION.SDK_INT >= 29) {
                // `Locale.ROOT` keeps lowercasing independent of the device locale, for example
                // Turkish dotted i.
                hantHans?.transliterate(t)?.let { t = it }
            }
            return t.lowercase(Locale.ROOT)
        }

        /** Canonical book order of the New Testament. */
        val NEW_TESTAMENT = listOf(
            "马太福音", "马可福音", "路加福音", "约翰福音", "使徒行传", "罗马书", "哥林多前书",
            "哥林多后书", "加拉太书", "以弗所书", "腓立比书", "歌罗西书", "帖撒罗尼迦前书",
            "帖撒罗尼迦后书", "提摩太前书", "提摩太后书", "提多书", "腓利门书", "希伯来书",
            "雅各书", "彼得前书", "彼得后书", "约翰一书", "约翰二书", "约翰三书", "犹大书",
            "启示录",
        )

        /** Canonical book order of the Old Testament. */
        val OLD_TESTAMENT = listOf(
            "创世记", "出埃及记", "利未记", "民数记", "申命记", "约书亚记", "士师记", "路得记",
            "撒母耳记上", "撒母耳记下", "列王纪上", "列王纪下", "历代志上", "历代志下",
            "以斯拉记", "尼希米记", "以斯帖记", "约伯记", "诗篇", "箴言", "传道书", "雅歌",
            "以赛亚书", "耶利米书", "耶利米哀歌", "以西结书", "但以理书", "何西阿书",
            "约珥书", "阿摩司书", "俄巴底亚书", "约拿书", "弥迦书", "那鸿书", "哈巴谷书",
            "西番雅书", "哈该书", "撒迦利亚书", "玛拉基书",
        )
    }
}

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
