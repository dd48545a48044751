/*
 * Keeps the learner's study state (lesson progress, starred lessons, notes, 划词 marks and two
 * display settings) in one immutable Snapshot held as Compose state, and persists it as JSON in
 * the app's files directory. Every mutating method goes through update, which swaps in a new
 * snapshot, rewrites the whole file and then calls onChange. Deleting a favorite, note or mark
 * leaves a timestamped tombstone so that sync can carry the removal. mergeSync applies a whole
 * server blob keyed by id, and mergeD1Sync applies an array-of-rows delta; both use per-item
 * timestamp-wins rules. exportSync and buildD1Payload build the matching outgoing shapes from the
 * current snapshot.
 */
package app.elvarix.tingdao.model

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Context is used only to locate filesDir; the stored file is read synchronously while the
 * object is being constructed, through the initializer of s.
 */
class Store(context: Context) {
    /**
     * A single listener, called synchronously after each update once the file has been written;
     * assigning a new lambda replaces the previous one.
     */
    var onChange: (() -> Unit)? = null
    /**
     * save never writes this path directly: it writes a sibling study.json.tmp and renames it over
     * this file.
     */
    private val file = File(context.filesDir, "study.json")

    /**
     * Each change builds a new copy through copy(). The default values form the empty state that
     * load falls back to and that clear starts from.
     */
    private data class Snapshot(
        val progress: Map<String, LessonProgress> = emptyMap(),
        val favorites: List<Favorite> = emptyList(),
        val notes: List<Note> = emptyList(),
        val autoNext: Boolean = false,
        val bigType: Boolean = false,
        // Soft-delete tombstones (lesson/note id -> removal time, ms). A key
        // is in exactly one of {live favorites, favRemoved}. Synced to D1 so
        // removals propagate and never resurrect.
        val favRemoved: Map<String, Long> = emptyMap(),
        val noteDeleted: Map<String, Long> = emptyMap(),
        // 划词 marks
        val marks: List<Mark> = emptyList(),
        // removal time per mark id: set on delete, cleared when a mark on the
        // same key is (re)added.
        val markRemoved: Map<String, Long> = emptyMap()
    )

    /**
     * neverEqualPolicy makes every assignment notify Compose readers, even when a transform
     * returns a snapshot equal to the old one.
     */
    private var s by mutableStateOf(load(), neverEqualPolicy())

    /**
     * Any exception (missing file, malformed JSON, or an entry without a required string such as
     * lessonId, id, text or q) discards the whole file and yields an empty Snapshot.
     */
    private fun load(): Snapshot = runCatching {
        val o = JSONObject(file.readText())
        val progJ = o.optJSONObject("progress") ?: JSONObject()
        val prog = mutableMapOf<String, LessonProgress>()
        progJ.keys().forEach { k ->
            val v = progJ.getJSONObject(k)
            // org.json's optDouble gives NaN for a missing number, while optBoolean and optLong
            // give false and 0.
            prog[k] = LessonProgress(v.optDouble("position"), v.optDouble("duration"),
                v.optBoolean("finished"), v.optLong("lastPlayed"))
        }
        val favArr = o.optJSONArray("favorites") ?: JSONArray()
        val favs = (0 until favArr.length()).map { i ->
            val f = favArr.getJSONObject(i)
            // "t" is read only when present, mirroring save, which writes it only for a star that
            // carries a time; otherwise t is null.
            Favorite(f.getString("lessonId"), f.optLong("at"),
                if (f.has("t")) f.optDouble("t") else null)
        }
        val noteArr = o.optJSONArray("notes") ?: JSONArray()
        val notes = (0 until noteArr.length()).map { i ->
            val n = noteArr.getJSONObject(i)
            // Note lesson ids are passed through canonLessonId on load, whereas progress keys,
            // favorites and marks are kept exactly as stored.
            Note(n.getString("id"), canonLessonId(n.getString("lessonId")), n.optDouble("time"),
                n.getString("text"), n.optLong("created"))
        }
        val markArr = o.optJSONArray("marks") ?: JSONArray()
        val marks = (0 until markArr.length()).map { i ->
            val m = markArr.getJSONObject(i)
            Mark(m.getString("lessonId"), m.optDouble("s"), m.optInt("i"),
                m.getString("q"), m.optLong("at"))
        }
        // Missing settings default to false, as they do in a fresh Snapshot.
        Snapshot(prog, favs, notes, o.optBoolean("autoNext", false),
            o.optBoolean("bigType", false),
            longMap(o.optJSONObject("favRemoved")),
            longMap(o.optJSONObject("noteDeleted")),
            marks, longMap(o.optJSONObject("markRemoved")))
    }.getOrDefault(Snapshot())

    /**
     * The whole state is serialised on every update, on the caller's thread, in the same field
     * layout that load reads back.
     */
    private fun save() {
        val o = JSONObject()
        val p = JSONObject()
        s.progress.forEach { (k, v) ->
            p.put(k, JSONObject().put("position", v.position).put("duration", v.duration)
                .put("finished", v.finished).put("lastPlayed", v.lastPlayed))
        }
        o.put("progress", p)
        val f = JSONArray()
        s.favorites.forEach { fv ->
            val item = JSONObject().put("lessonId", fv.lessonId).put("at", fv.at)
            fv.t?.let { item.put("t", it) }
            f.put(item)
        }
        o.put("favorites", f)
        val n = JSONArray()
        s.notes.forEach { x ->
            n.put(JSONObject().put("id", x.id).put("lessonId", x.lessonId).put("time", x.time)
                .put("text", x.text).put("created", x.created))
        }
        o.put("notes", n).put("autoNext", s.autoNext).put("bigType", s.bigType)
        // Tombstone maps are written as plain JSON objects of id to milliseconds; longMap turns
        // them back into maps on load.
        o.put("favRemoved", JSONObject(s.favRemoved))
            .put("noteDeleted", JSONObject(s.noteDeleted))
        val mk = JSONArray()
        s.marks.forEach { m ->
            mk.put(JSONObject().put("lessonId", m.lessonId).put("s", m.s)
                .put("i", m.i).put("q", m.q).put("at", m.at))
        }
        o.put("marks", mk)
        o.put("markRemoved", JSONObject(s.markRemoved))
        // Writing to a temporary file first means an interrupted write leaves the previous
        // study.json in place; the Boolean returned by renameTo is not checked.
        val tmp = File(file.parentFile, "study.json.tmp"); tmp.writeText(o.toString()); tmp.renameTo(file)
    }

    /**
     * The order matters: the new snapshot is assigned first so that save serialises it, and the
     * listener is called last so it only ever sees state that is already persisted.
     */
    private fun update(transform: (Snapshot) -> Snapshot) {
        s = transform(s)
        save()
        onChange?.invoke()
    }

    fun progress(id: String) = s.progress[id]
    /**
     * Computed by LessonProgress from the stored entry; a lesson with no entry reports 0.0.
     */
    fun fraction(id: String) = s.progress[id]?.fraction ?: 0.0
    fun isFinished(id: String) = s.progress[id]?.finished ?: false

    /**
     * Example: position 540 with duration 600 gives 0.9, so the lesson is marked finished. A
     * duration of 0 or less keeps the stored duration and never sets finished. record never clears
     * finished.
     */
    fun record(id: String, position: Double, duration: Double) = update { st ->
        var p = st.progress[id] ?: LessonProgress()
        // lastPlayed is stamped on every call; history, lastPlayed(series) and both merges order
        // by it.
        p = p.copy(position = position, lastPlayed = System.currentTimeMillis())
        if (duration > 0) p = p.copy(duration = duration)
        if (duration > 0 && position / duration >= 0.9) p = p.copy(finished = true)
        st.copy(progress = st.progress + (id to p))
    }

    /**
     * Rewinds the position to 0 so the next play starts from the beginning, marks the lesson
     * finished and stamps lastPlayed.
     */
    fun finish(id: String) = update { st ->
        val p = (st.progress[id] ?: LessonProgress()).copy(position = 0.0, finished = true,
            lastPlayed = System.currentTimeMillis())
        st.copy(progress = st.progress + (id to p))
    }

    /**
     * Counts the book's lessons whose stored progress is finished; lessons with no entry count as
     * unfinished.
     */
    fun done(book: Book) = book.lessons.count { isFinished(it.id) }
    fun done(series: Series) = series.lessons.count { isFinished(it.id) }
    // Last time the user actually studied this series (most recent lesson play).
    fun lastPlayed(series: Series): Long? =
        series.lessons.mapNotNull { s.progress[it.id]?.lastPlayed }.maxOrNull()
    /**
     * Returns the first unfinished lesson in series order. Returns null when every lesson is
     * finished or the series is empty.
     */
    fun nextLesson(series: Series): Lesson? = series.lessons.firstOrNull { !isFinished(it.id) }

    /**
     * Counts every stored progress entry, including ids that belong to no loaded book or series.
     */
    val finishedCount get() = s.progress.values.count { it.finished }

    /**
     * Newest play first; each call builds a fresh list from the current snapshot.
     */
    val history: List<Pair<String, LessonProgress>>
        get() = s.progress.entries.sortedByDescending { it.value.lastPlayed }
            .map { (k, v) -> k to v }

    /**
     * Newest star first.
     */
    val favorites get() = s.favorites.sortedByDescending { it.at }

    fun isFavorite(id: String) = s.favorites.any { it.lessonId == id }

    /**
     * Removing a star records a tombstone stamped now. Adding one clears any tombstone, so an id
     * is never both live and removed.
     */
    fun toggleFavorite(id: String) = update { st ->
        val now = System.currentTimeMillis()
        if (st.favorites.any { it.lessonId == id }) {
            // tombstone so the removal wins over an older live copy on the server
            st.copy(favorites = st.favorites.filterNot { it.lessonId == id },
                favRemoved = st.favRemoved + (id to now))
        } else {
            // A plain toggle creates the star without a time (t stays at Favorite's default).
            st.copy(favorites = st.favorites + Favorite(id, now),
                favRemoved = st.favRemoved - id)
        }
    }

    // A star may carry a time (Favorite.t); a plain toggle doesn't set one.
    fun favorite(id: String) = s.favorites.firstOrNull { it.lessonId == id }

    /**
     * Each assignment persists straight away through update and fires onChange.
     */
    var autoNext: Boolean
        get() = s.autoNext
        set(v) = update { it.copy(autoNext = v) }
    var bigType: Boolean
        get() = s.bigType
        set(v) = update { it.copy(bigType = v) }

    /**
     * All notes, most recently created first.
     */
    val notes get() = s.notes.sortedByDescending { it.created }

    /**
     * A lesson's notes ordered by playback time rather than by creation time.
     */
    fun notesFor(id: String) = s.notes.filter { it.lessonId == id }.sortedBy { it.time }
    fun addNote(lessonId: String, time: Double, text: String) {
        // Text that is empty or only whitespace returns early: state is untouched and onChange
        // does not fire.
        val t = text.trim(); if (t.isEmpty()) return
        update { st ->
            st.copy(notes = st.notes + Note(lessonId = lessonId, time = time, text = t,
                created = System.currentTimeMillis()))
        }
    }
    /**
     * The tombstone is keyed by the lowercased id, matching the lowercased ids that exportSync,
     * buildD1Payload and both merges compare against. It is recorded even if no note had this id.
     */
    fun deleteNote(id: String) = update { st ->
        st.copy(notes = st.notes.filterNot { it.id == id },
            noteDeleted = st.noteDeleted + (id.lowercase() to System.currentTimeMillis()))
    }

    /** Drop local progress, favorites and favorite tombstones keyed by a lesson
     *  id that [canonLessonId] maps to something else; notes are kept and
     *  re-pointed at the canonical id. */
    fun dropOldLessonIds() = update { st ->
        fun isCanon(k: String) = canonLessonId(k) == k
        // noteDeleted, marks and markRemoved are left untouched. Progress, favorites and favorite
        // tombstones keep only keys that canonLessonId maps to themselves.
        st.copy(
            progress = st.progress.filterKeys { isCanon(it) },
            favorites = st.favorites.filter { isCanon(it.lessonId) },
            notes = st.notes.map { it.copy(lessonId = canonLessonId(it.lessonId)) },
            favRemoved = st.favRemoved.filterKeys { isCanon(it) })
    }

    /** Empties the study state (progress, favourites, notes, marks); the settings stay. */
    fun clear() = update { st -> Snapshot(autoNext = st.autoNext, bigType = st.bigType) }

    // ── sync ──────────────────────────────────────────────────────────────

    fun exportSync(): JSONObject = JSONObject().apply {
        // A full export of the current state, not a delta. Favorites, notes and marks are objects
        // keyed by id with tombstones inline, unlike the arrays that save and buildD1Payload
        // produce.
        val p = JSONObject()
        s.progress.forEach { (k, v) ->
            p.put(k, JSONObject().put("position", v.position).put("duration", v.duration)
                .put("finished", v.finished).put("lastPlayed", v.lastPlayed))
        }
        put("progress", p)
        val fv = JSONObject()
        // tombstones first, then live favorites overwrite (a live key is never
        // also removed, so there's no conflict)
        s.favRemoved.forEach { (id, at) ->
            fv.put(id, JSONObject().put("at", at).put("removed", true))
        }
        // If an id were both live and removed, this later put would overwrite the tombstone.
        s.favorites.forEach { f ->
            val item = JSONObject().put("at", f.at).put("removed", false)
            f.t?.let { item.put("t", it) }
            fv.put(f.lessonId, item)
        }
        put("favorites", fv)
        val n = JSONObject()
        // Notes are keyed by lowercased id. Deletion tombstones are written afterwards, so a
        // tombstone replaces a live note with the same lowercased id.
        s.notes.forEach { x ->
            n.put(x.id.lowercase(), JSONObject().put("lessonId", x.lessonId).put("time", x.time)
                .put("text", x.text).put("created", x.created))
        }
        s.noteDeleted.forEach { (id, at) -> n.put(id, JSONObject().put("deleted", at)) }
        put("notes", n)
        // 划词 marks are nested as marks[lessonId][key], tombstones included.
        val mk = JSONObject()
        // Tombstone ids are split at the first newline back into lesson id and key, the reverse of
        // markId; ids with no newline are skipped.
        s.markRemoved.forEach { (id, at) ->
            val parts = id.split("\n", limit = 2)
            if (parts.size == 2) {
                // The per-lesson object is created on first use and reused for every later entry
                // of that lesson.
                val inner = mk.optJSONObject(parts[0]) ?: JSONObject().also { j -> mk.put(parts[0], j) }
                inner.put(parts[1], JSONObject().put("at", at).put("removed", true))
            }
        }
        // Live marks are written after the tombstones, so a live mark overwrites a tombstone under
        // the same key.
        s.marks.forEach { m ->
            val inner = mk.optJSONObject(m.lessonId) ?: JSONObject().also { j -> mk.put(m.lessonId, j) }
            inner.put(m.key, JSONObject().put("at", m.at).put("s", m.s)
                .put("i", m.i).put("q", m.q))
        }
        put("marks", mk)
    }

    /** Timestamp-wins merge of the server's blob into local state, then persist.
     *  Tombstones survive: a remote removal (newer `at`) deletes the local
     *  favorite and records it in favRemoved, so it can't be resurrected. */
    fun mergeSync(remote: JSONObject) = update { st ->
        // progress: most-recent lastPlayed wins
        val prog = st.progress.toMutableMap()
        // The record with the newer lastPlayed wins whole, and a tie keeps the local one. finished
        // is OR-ed, so a finished lesson stays finished. Example: local (lastPlayed 100, finished)
        // against remote (200, position 30, unfinished) gives position 30 and finished. Ids are
        // not canonicalised here.
        remote.optJSONObject("progress")?.let { remoteProg ->
            remoteProg.keys().forEach { id ->
                val r = remoteProg.getJSONObject(id)
                val rp = LessonProgress(r.optDouble("position", 0.0), r.optDouble("duration", 0.0),
                    r.optBoolean("finished"), r.optLong("lastPlayed"))
                val l = prog[id]
                prog[id] = if (l == null) rp else {
                    val m = if (rp.lastPlayed > l.lastPlayed) rp else l
                    m.copy(finished = l.finished || rp.finished)
                }
            }
        }
        // favorites: per-id timestamp-wins against the live/removed state
        val favorites = st.favorites.toMutableList()
        val favRemoved = st.favRemoved.toMutableMap()
        remote.optJSONObject("favorites")?.let { remoteFav ->
            remoteFav.keys().forEach { id ->
                val r = remoteFav.getJSONObject(id)
                // A missing "at" reads as 0, and a missing "removed" reads as false.
                val rAt = r.optLong("at"); val rRemoved = r.optBoolean("removed")
                val live = favorites.firstOrNull { it.lessonId == id }
                // The local timestamp is the star time, else the tombstone time, else
                // Long.MIN_VALUE, so an id unknown locally always accepts the remote entry.
                val liveAt = live?.at ?: favRemoved[id] ?: Long.MIN_VALUE
                // Strictly newer only: on a tie the local state stays. Example: a local removal at
                // 500 is kept against a remote star at 400 or 500.
                if (rAt > liveAt) {
                    favorites.removeAll { it.lessonId == id }
                    if (rRemoved) {
                        favRemoved[id] = rAt
                    } else {
                        favorites.add(Favorite(id, rAt, if (r.has("t")) r.optDouble("t") else null))
                        favRemoved.remove(id)
                    }
                }
            }
        }
        // notes: union, keep deleted as tombstones so they never reappear
        val notes = st.notes.toMutableList()
        val noteDeleted = st.noteDeleted.toMutableMap()
        // Notes carry no timestamp comparison. A remote deletion always applies and overwrites the
        // local tombstone time, while a remote live note is added only if its lowercased id is
        // neither tombstoned nor already present.
        remote.optJSONObject("notes")?.let { rn ->
            rn.keys().forEach { id ->
                val r = rn.getJSONObject(id)
                if (r.has("deleted")) {
                    noteDeleted[id] = r.optLong("deleted")
                    notes.removeAll { it.id.lowercase() == id }
                } else if (id !in noteDeleted && notes.none { it.id.lowercase() == id }) {
                    // Live entries lacking lessonId or text are ignored. Added notes keep the
                    // remote key as their id and the remote lessonId as given.
                    if (r.has("lessonId") && r.has("text")) {
                        notes.add(Note(id, r.getString("lessonId"), r.optDouble("time", 0.0),
                            r.getString("text"), r.optLong("created")))
                    }
                }
            }
        }
        // 划词 marks: timestamp-wins per {lesson, key}, tombstones for removals.
        // Each lesson's marks live under marks[lessonId] = { key: {at,s,i,q}, ... }.
        val markList = st.marks.toMutableList()
        val markRemoved = st.markRemoved.toMutableMap()
        remote.optJSONObject("marks")?.let { rm ->
            rm.keys().forEach { lid ->
                val clips = rm.optJSONObject(lid) ?: return@forEach
                clips.keys().forEach { key ->
                    val r = clips.optJSONObject(key)
                    // A non-object entry gives r null, and the check on r below keeps it from
                    // touching local state.
                    val rAt = r?.optLong("at") ?: 0L
                    val rRemoved = r?.optBoolean("removed") ?: false
                    val live = markList.firstOrNull { it.lessonId == lid && it.key == key }
                    // The same fallback chain as for favorites, with the tombstone looked up under
                    // markId(lesson, key).
                    val liveAt = live?.at ?: markRemoved[markId(lid, key)] ?: Long.MIN_VALUE
                    if (r != null && rAt > liveAt) {
                        markList.removeAll { it.lessonId == lid && it.key == key }
                        if (rRemoved) {
                            markRemoved[markId(lid, key)] = rAt
                        } else if (r.optString("q").isNotEmpty()) {
                            // Entries without 's'/'i' fall back to the tenth-second
                            // bucket and paragraph index encoded in the key.
                            val tenths = key.substringBefore(':').toLongOrNull() ?: 0L
                            val para = key.substringAfter(':').toIntOrNull() ?: 0
                            markList.add(Mark(lid, r.optDouble("s", tenths / 10.0), r.optInt("i", para),
                                r.getString("q"), rAt))
                            markRemoved.remove(markId(lid, key))
                        }
                    }
                }
            }
        }
        // Returns the merged snapshot; update then saves it and notifies onChange.
        st.copy(progress = prog, favorites = favorites, notes = notes,
            favRemoved = favRemoved, noteDeleted = noteDeleted,
            marks = markList, markRemoved = markRemoved)
    }

    /** Apply a D1 sync delta onto local state: timestamp-wins per item. */
    fun mergeD1Sync(resp: JSONObject) = update { st ->
        val prog = st.progress.toMutableMap()
        resp.optJSONArray("progress")?.let { a ->
            for (i in 0 until a.length()) {
                val r = a.optJSONObject(i) ?: continue
                // Rows are arrays of objects here. Lesson ids are canonicalised, and rows with an
                // empty id or a non-object value are skipped.
                val id = canonLessonId(r.optString("lessonId")); if (id.isEmpty()) continue
                val rp = LessonProgress(r.optDouble("position", 0.0), r.optDouble("duration", 0.0),
                    r.optBoolean("finished"), r.optLong("lastPlayed"))
                val l = prog[id]
                prog[id] = if (l == null) rp else {
                    // Unlike mergeSync, a tie in lastPlayed goes to the remote row. The larger
                    // duration is kept either way, so a local duration of 0 against a remote 600
                    // becomes 600, and finished is OR-ed.
                    val m = if (rp.lastPlayed >= l.lastPlayed) rp else l
                    m.copy(duration = maxOf(l.duration, rp.duration), finished = l.finished || rp.finished)
                }
            }
        }
        val favorites = st.favorites.toMutableList()
        val favRemoved = st.favRemoved.toMutableMap()
        resp.optJSONArray("favorites")?.let { a ->
            for (i in 0 until a.length()) {
                val r = a.optJSONObject(i) ?: continue
                val id = canonLessonId(r.optString("lessonId")); if (id.isEmpty()) continue
                val rAt = r.optLong("at"); val rRemoved = r.optBoolean("removed")
                val live = favorites.firstOrNull { it.lessonId == id }
                val liveAt = live?.at ?: favRemoved[id] ?: Long.MIN_VALUE
                // Strictly newer remote timestamps only, the same rule as in mergeSync.
                if (rAt > liveAt) {
                    favorites.removeAll { it.lessonId == id }
                    if (rRemoved) {
                        favRemoved[id] = rAt
                    } else {
                        // "t" is taken only when it is present and not JSON null.
                        favorites.add(Favorite(id, rAt, if (!r.isNull("t") && r.has("t")) r.optDouble("t") else null))
                        favRemoved.remove(id)
                    }
                }
            }
        }
        val markList = st.marks.toMutableList()
        val markRemoved = st.markRemoved.toMutableMap()
        resp.optJSONArray("marks")?.let { a ->
            for (i in 0 until a.length()) {
                val r = a.optJSONObject(i) ?: continue
                val lid = canonLessonId(r.optString("lessonId"))
                val key = r.optString("key")
                // Rows missing lessonId or key are ignored. The key keeps the "tenths:para" shape
                // that the fallback below parses.
                if (lid.isEmpty() || key.isEmpty()) continue
                val rAt = r.optLong("at")
                val live = markList.firstOrNull { it.lessonId == lid && it.key == key }
                val liveAt = live?.at ?: markRemoved[markId(lid, key)] ?: Long.MIN_VALUE
                if (rAt > liveAt) {
                    markList.removeAll { it.lessonId == lid && it.key == key }
                    if (r.optBoolean("removed")) {
                        markRemoved[markId(lid, key)] = rAt
                    } else {
                        val q = r.optString("q")
                        if (q.isNotEmpty()) {
                            val tenths = key.substringBefore(':').toLongOrNull() ?: 0L
                            // Rows without 's'/'i' fall back to the tenth-second
                            // bucket and paragraph index encoded in the key.
                            val para = key.substringAfter(':').toIntOrNull() ?: 0
                            markList.add(Mark(lid, r.optDouble("s", tenths / 10.0), r.optInt("i", para),
                                q, rAt))
                            markRemoved.remove(markId(lid, key))
                        }
                    }
                }
            }
        }
        val notes = st.notes.toMutableList()
        val noteDeleted = st.noteDeleted.toMutableMap()
        resp.optJSONArray("notes")?.let { a ->
            for (i in 0 until a.length()) {
                val r = a.optJSONObject(i) ?: continue
                // Note ids are lowercased before every comparison, and rows without an id are
                // skipped.
                val id = r.optString("id").lowercase(); if (id.isEmpty()) continue
                // A deletion counts only when the value is non-null; it always applies, with no
                // timestamp comparison.
                if (r.has("deleted") && !r.isNull("deleted")) {
                    noteDeleted[id] = r.optLong("deleted")
                    notes.removeAll { it.id.lowercase() == id }
                } else if (id !in noteDeleted && notes.none { it.id.lowercase() == id }) {
                    val lessonId = r.optString("lessonId"); val text = r.optString("text")
                    if (lessonId.isNotEmpty() && text.isNotEmpty()) {
                        // The note is stored under the lowercased id, with its lesson id
                        // canonicalised.
                        notes.add(Note(id, canonLessonId(r.getString("lessonId")), r.optDouble("time", 0.0),
                            r.getString("text"), r.optLong("created")))
                    }
                }
            }
        }
        st.copy(progress = prog, favorites = favorites, notes = notes,
            favRemoved = favRemoved, noteDeleted = noteDeleted,
            marks = markList, markRemoved = markRemoved)
    }

    /** Change set since [since] (0 = everything), with a 5 s margin: current
     *  rows plus tombstones stamped at or after the cutoff. The batch is built
     *  from state, not from a queue. 划词 marks ride along. */
    fun buildD1Payload(since: Long): JSONObject {
        // Example: since 1,000,000 gives cutoff 995,000, so rows stamped at or after 995,000 are
        // sent, which covers small clock skew. since 0 sends everything.
        val cutoff = if (since == 0L) 0L else since - 5000L
        val prog = JSONArray()
        s.progress.forEach { (id, p) ->
            if (cutoff != 0L && p.lastPlayed < cutoff) return@forEach
            prog.put(JSONObject().put("lessonId", id).put("position", p.position)
                .put("duration", p.duration).put("finished", p.finished).put("lastPlayed", p.lastPlayed))
        }
        val fav = JSONArray()
        s.favorites.forEach { f ->
            if (cutoff != 0L && f.at < cutoff) return@forEach
            val item = JSONObject().put("lessonId", f.lessonId).put("at", f.at).put("removed", false)
            f.t?.let { item.put("t", it) }
            fav.put(item)
        }
        s.favRemoved.forEach { (id, at) ->
            if (s.favorites.any { it.lessonId == id }) return@forEach
            if (cutoff != 0L && at < cutoff) return@forEach
            fav.put(JSONObject().put("lessonId", id).put("at", at).put("removed", true))
        }
        val marks = JSONArray()
        s.marks.forEach { m ->
            if (cutoff != 0L && m.at < cutoff) return@forEach
            marks.put(JSONObject().put("lessonId", m.lessonId).put("key", m.key)
                .put("s", m.s).put("i", m.i).put("q", m.q)
                .put("at", m.at).put("removed", false))
        }
        s.markRemoved.forEach { (id, at) ->
            if (cutoff != 0L && at < cutoff) return@forEach
            val parts = id.split("\n", limit = 2)
            // Tombstone ids without a newline cannot be split into lesson and key and are dropped
            // from the payload.
            if (parts.size == 2) marks.put(JSONObject().put("lessonId", parts[0]).put("key", parts[1])
                .put("at", at).put("removed", true))
        }
        val notes = JSONArray()
        s.notes.forEach { n ->
            if (cutoff != 0L && n.created < cutoff) return@forEach
            notes.put(JSONObject().put("id", n.id.lowercase()).put("lessonId", n.lessonId)
                .put("time", n.time).put("text", n.text).put("created", n.created))
        }
        s.noteDeleted.forEach { (id, at) ->
            if (cutoff != 0L && at < cutoff) return@forEach
            // Deletion rows carry only the id and the deletion time, which is the shape
            // mergeD1Sync checks for with has("deleted").
            notes.put(JSONObject().put("id", id).put("deleted", at))
        }
        // since is echoed back unchanged, not the computed cutoff.
        return JSONObject().put("since", since).put("progress", prog)
            .put("favorites", fav).put("marks", marks).put("notes", notes)
    }

    // ── 划词 marks ────────────────────────────────────────────────────────

    fun marksFor(id: String) =
        s.marks.filter { it.lessonId == id }.sortedWith(compareBy({ it.s }, { it.i }))
    /**
     * All marks, newest first.
     */
    val marks get() = s.marks.sortedByDescending { it.at }

    /**
     * Matches by lesson id and key, and records the tombstone even if no mark matched.
     */
    fun removeMark(m: Mark) = update { st ->
        st.copy(marks = st.marks.filterNot { it.lessonId == m.lessonId && it.key == m.key },
            markRemoved = st.markRemoved + (markId(m.lessonId, m.key) to System.currentTimeMillis()))
    }

    /** Toggles a 划词 mark. Adding one also stars the lesson (keeping the star's
     *  time unless it falls in this mark's bucket); returns whether it's now marked. */
    fun toggleMark(id: String, seconds: Double, index: Int, q: String): Boolean {
        // Example: 12.34 s gives bucket 123; Math.round on a double returns a Long.
        val bucket = Math.round(seconds * 10)   // tenth-second bucket
        // A mark counts as the same one when lesson, bucket and text match; the paragraph index is
        // not compared.
        val existing = s.marks.firstOrNull {
            it.lessonId == id && Math.round(it.s * 10) == bucket && it.q == q
        }
        // The removal goes through removeMark's own update, so this path adds a tombstone but
        // leaves the star alone.
        if (existing != null) { removeMark(existing); return false }
        val now = System.currentTimeMillis()
        val mark = Mark(id, seconds, index, q, now)
        // Adding is done in a single update, so one save and one onChange cover both the mark and
        // the star.
        update { st ->
            val favT = st.favorites.firstOrNull { it.lessonId == id }?.t
                ?.takeIf { Math.round(it * 10) != bucket }
            val withMark = st.copy(
                marks = st.marks.filterNot { it.lessonId == id && it.key == mark.key } + mark,
                // re-adding clears any prior delete tombstone for this key
                markRemoved = st.markRemoved - markId(id, mark.key))
            // The lesson is re-starred with at = now, which moves it to the top of favorites and
            // clears any favorite tombstone.
            withMark.copy(
                favorites = withMark.favorites.filterNot { it.lessonId == id }
                    + Favorite(id, now, favT),
                favRemoved = withMark.favRemoved - id)
        }
        return true
    }
}

/**
 * A null object gives an empty map. Each value is read with optLong, so a value that is not a
 * number becomes 0.
 */
internal fun longMap(j: JSONObject?): MutableMap<String, Long> {
    val outMap = mutableMapOf<String, Long>()
    val json = j ?: return outMap
    json.keys().forEach { key -> outMap[key] = json.optLong(key) }
    return outMap
}

// Mark id used as tombstone key: lesson id and mark key joined by a newline.
internal fun markId(lessonId: String, key: String) = "$lessonId\n$key"
